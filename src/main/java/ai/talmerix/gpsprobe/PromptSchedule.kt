package ai.talmerix.gpsprobe

/**
 * Decides WHEN the driver hears each turn instruction: once in the far band,
 * once in the near band and once at the turn itself, per step.
 */
object PromptSchedule {

    enum class Phase { FAR, NEAR, HERE }
    data class Due(val phase: Phase, val metersForSpeech: Double)

    private var stepKey: String? = null
    private var spokenFar = false
    private var spokenNear = false
    private var spokenHere = false

    /** Set at the start of a new route; until a prompt is given, a new step
     *  may still announce the bands it already starts inside. */
    private var freshRoute = false

    /** A fresh route begins; the next step gets its opening prompt. */
    fun onRouteChanged() { freshRoute = true }

    fun reset() {
        stepKey = null
        spokenFar = false
        spokenNear = false
        spokenHere = false
        // Also clears freshRoute, so onRouteChanged must be called after reset, not before.
        lastMeters = -1.0
        lastMovedAt = 0L
        freshRoute = false
    }

    //   HERE_M             — announce the turn itself within this distance
    //   ARRIVE_M           — on the last step, announce within this distance
    //   ARRIVE_STALL_MS    — or once the distance has not changed for this long
    //   ARRIVE_STALL_MAX_M — but only while within this distance
    //   NEAR_M / FAR_M     — the earlier announcement bands
    const val HERE_M = 40.0
    const val ARRIVE_M = 75.0
    const val ARRIVE_STALL_MS = 15_000L
    const val ARRIVE_STALL_MAX_M = 150.0
    const val NEAR_M = 230.0
    const val FAR_M = 2400.0

    private var lastMeters = -1.0
    private var lastMovedAt = 0L
    private const val STALL_EPSILON_M = 2.0

    /**
     * Returns at most one prompt per call. A new key starts a new step and clears that step's
     * flags. meters is the distance left to the step's turn.
     */
    fun update(key: String, meters: Double, lastStep: Boolean = false): Due? {
        if (key != stepKey) {
            stepKey = key
            spokenFar = false
            spokenNear = false
            spokenHere = false
            lastMeters = -1.0
            lastMovedAt = android.os.SystemClock.elapsedRealtime()
            // Example: a mid-route step that starts 1500 m out gets no FAR prompt, so its first
            // prompt is NEAR at 230 m. After onRouteChanged, the first step still gets its FAR
            // prompt.
            if (!freshRoute) {
                // Mid-route: bands the new step already starts inside count as announced.
                if (meters < FAR_M) spokenFar = true
                if (meters < NEAR_M) spokenNear = true
            }
        }
        // Zero or negative distance speaks nothing, but the step change above has already been
        // recorded.
        if (meters <= 0.0) return null
        // On the last step, fire when close enough or when the distance
        // has stopped changing near the destination.
        if (lastStep && !spokenHere) {
            val now = android.os.SystemClock.elapsedRealtime()
            // Readings within 2 m of the last saved one count as standing still. GPS jitter of a
            // metre or so does not restart the stall timer.
            if (lastMeters < 0.0 || Math.abs(meters - lastMeters) > STALL_EPSILON_M) {
                lastMeters = meters
                lastMovedAt = now
            }
            // Example: stopped 120 m from the destination for 15 s gives HERE. Stopped at 200 m,
            // it never does.
            val stalled = (now - lastMovedAt) >= ARRIVE_STALL_MS && meters <= ARRIVE_STALL_MAX_M
            if (meters <= ARRIVE_M || stalled) {
                spokenHere = true
                spokenNear = true
                spokenFar = true
                freshRoute = false
                return Due(Phase.HERE, meters)
            }
        }
        // Checked nearest band first, so a reading already inside 40 m speaks only HERE. HERE also
        // marks NEAR and FAR done, so a later, larger reading can't replay an earlier band.
        if (!spokenHere && meters <= HERE_M) {
            spokenHere = true
            spokenNear = true
            spokenFar = true
            freshRoute = false
            return Due(Phase.HERE, meters)
        }
        if (!spokenNear && meters <= NEAR_M) {
            spokenNear = true
            spokenFar = true
            freshRoute = false
            return Due(Phase.NEAR, meters)
        }
        if (!spokenFar && meters <= FAR_M) {
            spokenFar = true
            freshRoute = false
            return Due(Phase.FAR, meters)
        }
        return null
    }
}
