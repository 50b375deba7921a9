package ai.talmerix.gpsprobe

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import com.google.android.libraries.mapsplatform.turnbyturn.TurnByTurnManager
import com.google.android.libraries.mapsplatform.turnbyturn.model.NavInfo

/**
 * Bound service that receives turn-by-turn updates. Every update is published to NavBus,
 * but prompts are only scheduled and spoken while [Arrival] is armed.
 */
class NavForwardingService : Service() {

    companion object {
        private const val TAG = "iSpeakGPS"
    }

    private var updates = 0
    private var dumpedShape = false

    /**
     * Created on the first update that reaches the parser.
     */
    private val turnByTurnManager: TurnByTurnManager by lazy {
        TurnByTurnManager.createInstance()
    }

    /**
     * The main looper runs every update, so the counters and last-seen fields are only touched on
     * one thread and need no locking.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Only message 7200 carries a NavInfo bundle; anything else is just logged.
            if (msg.what != 7200) {
                NavInfoDump.line("""{"event":"other_message","what":${msg.what}}""")
                return
            }
            // Counted before parsing, so updates that fail to parse still advance the periodic log
            // (1, 21, 41, ...).
            updates++

            val navInfo = try {
                val n = turnByTurnManager.readNavInfoFromBundle(msg.data)
                // Set only after a successful read, so a failing first bundle leaves the shape to
                // the next good one.
                if (!dumpedShape) {
                    dumpedShape = true
                    NavInfoDump.record("nav_shape", n)
                }
                NavInfoDump.record("nav_update", n)
                n
            } catch (e: Throwable) {
                Log.e(TAG, "failed handling nav update", e)
                NavInfoDump.line(
                    """{"event":"handler_error","msg":"${e.message}","type":"${e.javaClass.simpleName}"}"""
                )
                // A bundle that cannot be read skips prompting and the periodic log for this
                // update.
                return
            }

            // A failure while extracting or speaking is logged and does not stop the feed.
            val keepGoing = try {
                handleNavInfo(navInfo)
            } catch (e: Throwable) {
                NavInfoDump.line(
                    """{"event":"speak_extract_failed","msg":"${e.message}"}"""
                )
                true
            }
            if (!keepGoing) return

            if (updates % 20 == 1) {
                Log.i(TAG, "nav updates: $updates")
            }
        }
    }

    private var lastLoggedStepText: String? = null
    private var lastLoggedRouteEnd: String? = null
    private var loggedNoDistance = false
    private var loggedNoStepNumber = false

    /**
     * Reads the current step from [info] by reflection, logs it and hands it to the prompt
     * logic. Returns false once arrival has been reached and the feed is ignored.
     */
    private fun handleNavInfo(info: NavInfo): Boolean {
        // Not guarded here: a missing getter throws to the handler, which logs
        // speak_extract_failed and keeps the feed alive.
        val step = info.javaClass.getMethod("getCurrentStep").invoke(info)
        // The instruction text to speak, if the current step exposes one.
        val text = step?.javaClass?.getMethod("getFullInstructionText")
            ?.invoke(step) as? String
        val stepNumber = step?.let {
            try {
                it.javaClass.getMethod("getStepNumber").invoke(it)?.toString()
            } catch (_: Throwable) {
                // Logged once, not per update, or this floods the file.
                if (!loggedNoStepNumber) {
                    loggedNoStepNumber = true
                    NavInfoDump.line(
                        """{"event":"no_getStepNumber","note":"deduping on text alone"}"""
                    )
                }
                null
            }
        }
        // Distance to the current step; -1 when unavailable.
        val distance = try {
            (info.javaClass.getMethod("getDistanceToCurrentStepMeters")
                .invoke(info) as? Number)?.toDouble() ?: -1.0
        } catch (_: Throwable) {
            if (!loggedNoDistance) {
                loggedNoDistance = true
                NavInfoDump.line(
                    """{"event":"no_distance_field","note":"falling back to one prompt per step"}"""
                )
            }
            -1.0
        }
        // Maneuver code of the current step; -1 when unavailable.
        val maneuver = try {
            (step?.javaClass?.getMethod("getManeuver")?.invoke(step) as? Number)?.toInt() ?: -1
        } catch (_: Throwable) { -1 }
        // Published before the arrival check, so NavBus keeps receiving updates after arrival.
        if (text != null) NavBus.publish(text, maneuver, distance)

        // True when no steps remain after the current one.
        val isLastStep = try {
            val remaining = info.javaClass.getMethod("getRemainingSteps").invoke(info)
            when (remaining) {
                // A null or unrecognised result counts as not the last step.
                null -> false
                is Array<*> -> remaining.isEmpty()
                is Collection<*> -> remaining.isEmpty()
                else -> if (remaining.javaClass.isArray)
                    java.lang.reflect.Array.getLength(remaining) == 0
                else false
            }
        } catch (_: Throwable) { false }

        // Log each new step once.
        if (text != null && text != lastLoggedStepText) {
            lastLoggedStepText = text
            NavInfoDump.line(
                """{"event":"step_begin","text":"${text.replace("\"", "")}","lastStep":$isLastStep,"meters":${distance.toInt()}}"""
            )
        }

        val rerouted = try {
            info.javaClass.getMethod("getRouteChanged").invoke(info) as? Boolean ?: false
        } catch (_: Throwable) { false }

        if (rerouted) {
            // Runs before the arrival check, so a reroute resets the schedule even on an update
            // that is then ignored.
            PromptSchedule.onRouteChanged()
            NavInfoDump.line(
                """{"event":"reroute","meters":${distance.toInt()},"text":"${(text ?: "").replace("\"", "")}"}"""
            )
        }

        // Log the route's final instruction whenever it changes.
        try {
            val remaining = info.javaClass.getMethod("getRemainingSteps").invoke(info)
            // Only array results are inspected; -1 skips logging for any other type.
            val len = when {
                remaining == null -> 0
                remaining.javaClass.isArray -> java.lang.reflect.Array.getLength(remaining)
                else -> -1
            }
            if (len > 0) {
                val last = java.lang.reflect.Array.get(remaining, len - 1)
                val endText = last?.javaClass?.getMethod("getFullInstructionText")
                    ?.invoke(last) as? String
                if (endText != null && endText != lastLoggedRouteEnd) {
                    lastLoggedRouteEnd = endText
                    NavInfoDump.line(
                        """{"event":"route_ends_at","text":"${endText.replace("\"", "")}"}"""
                    )
                }
            }
        } catch (_: Throwable) { }
        // Distance to the destination itself; -1 when unavailable.
        var destMeters = -1.0
        try {
            val number = info.javaClass.getMethod("getDistanceToFinalDestinationMeters")
                .invoke(info) as? Number
            if (number != null) destMeters = number.toDouble()
        } catch (_: Throwable) { }
        // Distance-based arrival within 75 m of the destination.
        if (Arrival.armed() && destMeters > 0.0 && destMeters <= PromptSchedule.ARRIVE_M) {
            Arrival.reached(applicationContext, "distance", destMeters)
        }
        // Read again instead of reusing the earlier result, so a change made by the arrival call
        // applies to this same update.
        if (!Arrival.armed()) {
            if (updates % 20 == 1) Log.i(TAG, "arrived - feed ignored")
            return false
        }

        // Also taken when distance is 0 or the -1 fallback; stepNumber may be null here.
        if (text == null || step == null || distance <= 0) {
            // No structured distance field: speak once per new step.
            Speaker.onInstruction(applicationContext, text, stepNumber)
            return true
        }

        val due = PromptSchedule.update(
            (stepNumber ?: "") + "|" + text,
            distance,
            isLastStep
        )
        // Null means no prompt is due at this distance, so nothing is spoken.
        if (due != null) {
            NavInfoDump.line(
                """{"event":"prompt","phase":"${due.phase}","meters":${distance.toInt()},"lastStep":$isLastStep,"text":"${text.replace("\"", "")}"}"""
            )
            Speaker.speak(applicationContext, text, due)
        }
        return true
    }

    // Single Messenger handed out on every bind.
    private val messenger = Messenger(handler)

    override fun onBind(intent: Intent?): IBinder {
        return messenger.binder
    }

    override fun onCreate() {
        super.onCreate()
        NavInfoDump.line("""{"event":"service_created"}""")
    }

    override fun onDestroy() {
        NavInfoDump.line("""{"event":"service_destroyed","updates":$updates}""")
        super.onDestroy()
    }
}
