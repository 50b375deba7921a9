package ai.talmerix.gpsprobe

import android.os.Handler
import android.os.Looper

/**
 * Tiny in-process bus: the current next-turn instruction is published here and the
 * registered observer is notified on the main thread.
 */
object NavBus {
    /** The next maneuver to show. */
    data class Turn(
        val english: String,
        val maneuver: Int,        // maneuver code
        val meters: Double,       // meters until that maneuver
        val hmong: String? = null // Hmong translation, if it's been computed
    )

    @Volatile
    var latest: Turn? = null
        private set

    // Single registered observer.
    private var listener: ((Turn?) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())

    /** Register the one observer that repaints when a turn arrives. Replays the
     *  current turn immediately. */
    fun observe(l: ((Turn?) -> Unit)?) {
        listener = l
        // Snapshot taken before posting, so the observer gets this value, not whatever is current
        // when the post runs.
        val cur = latest
        l?.let { obs -> main.post { obs(cur) } }
    }

    /** (Re-)deliver the current turn to the registered observer, if any. */
    private fun emit() {
        val l = listener ?: return
        val cur = latest
        main.post { l(cur) }
    }

    /** Land a freshly-read turn. Any prior Hmong for the *same* English text is kept
     *  (a different text drops it). */
    fun publish(english: String, maneuver: Int, meters: Double) {
        // Distance-only updates for the same instruction keep the translation; new text starts
        // without one.
        val keep = latest?.takeIf { it.english == english }?.hmong
        latest = Turn(english, maneuver, meters, keep)
        emit()
    }

    /** Attach a Hmong translation to the turn it was computed for — only if that turn is still
     *  current (otherwise it would be stale). */
    fun publishHmong(english: String, hmong: String) {
        val cur = latest ?: return
        // A translation for a turn that has since changed is dropped.
        if (cur.english != english) return
        latest = cur.copy(hmong = hmong)
        emit()
    }

    fun clear() {
        // Observers receive null, meaning there is no turn to show.
        latest = null
        emit()
    }
}
