package ai.talmerix.gpsprobe

import android.content.Context

/**
 * In-app arrival detection while ACTIVE.
 *
 * This watchdog arms (re-armed via [reset]) and records whether arrival was
 * ever seen. On the first arrival it logs the event, announces "Destination"
 * and invokes the bound action.
 */
object Arrival {

    @Volatile private var done = false
    private var onReached: ((String) -> Unit)? = null

    fun reset() { done = false }

    /** The arrival watchdog is armed (not yet fired). */
    fun armed(): Boolean = !done

    /** Action invoked with the reason once arrival is reached. */
    fun bind(action: (String) -> Unit) { onReached = action }

    fun reached(ctx: Context?, why: String, meters: Double = -1.0) {
        if (done) return
        // Set before any side effect so a call made again from inside the speech or the bound
        // action returns at once.
        done = true
        // A missing distance logs as -1; other values are truncated, e.g. 12.9 logs as 12.
        NavInfoDump.line("""{"event":"arrived","by":"$why","meters":${meters.toInt()}}""")
        // Announce arrival before invoking the bound action; speak() is
        // best-effort and a failure is only logged.
        if (ctx != null) {
            try { Speaker.speak(ctx, "Destination", PromptSchedule.Due(PromptSchedule.Phase.HERE, 0.0)) } catch (e: Throwable) {
                NavInfoDump.line("""{"event":"arrival_speak_failed","msg":"${e.message}"}""")
            }
        }
        // Runs even when speaking failed; with no bound action, arrival only logs and speaks.
        onReached?.invoke(why)
    }
}
