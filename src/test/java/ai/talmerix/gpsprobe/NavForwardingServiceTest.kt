/*
 * Binds NavForwardingService through Host and feeds it updates as JSON bundles. The tests check
 * the log, NavBus, speech and arrival that follow.
 */
package ai.talmerix.gpsprobe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NavForwardingServiceTest : AppTest() {

    /**
     * Builds an update with no maneuver, which the NavInfo stub reads as 0, matching the 0
     * expected below.
     */
    private fun update(text: String, meters: Int, dest: Int = 5000, routeChanged: Boolean = false) =
        """{"currentStep":{"fullInstructionText":"$text","stepNumber":1},"distanceToCurrentStepMeters":$meters,""" +
            """"distanceToFinalDestinationMeters":$dest,"remainingSteps":[{"stepNumber":2}],"routeChanged":$routeChanged}"""

    @Test
    fun updatesAreLoggedShownTimedAndSpoken() {
        val nav = Host.bind()
        // With routeChanged set, the first update counts as a fresh route, so 2000 m already gets
        // a FAR prompt.
        Host.send(nav, update("Turn left onto Oak St", 2000, routeChanged = true))
        Host.awaitSpeech(1)
        assertEquals(1, Host.count("nav_update"))
        assertTrue(Host.log().any { it.contains(""""event":"prompt","phase":"FAR","meters":2000""") })
        assertTrue(Host.log().any { it.contains(""""event":"spoke","instruction":"Turn left onto Oak St"""") })
        assertEquals(NavBus.Turn("Turn left onto Oak St", 0, 2000.0, "hmn: Turn left onto Oak St"), NavBus.latest)
    }

    @Test
    fun otherMessagesAndUnreadableBundlesAreLoggedAndTheFeedGoesOn() {
        val nav = Host.bind()
        // In order: a message with what 1, a bundle with no update (the stub throws
        // IllegalArgumentException), and text that does not parse (JSONException). Each is logged,
        // and the next valid update is still handled.
        Host.send(nav, null, what = 1)
        Host.send(nav, null)
        Host.send(nav, "{oops")
        Host.send(nav, update("Keep right", 3000))
        assertTrue(Host.log().any { it.contains(""""event":"other_message","what":1""") })
        assertTrue(Host.log().any { it.contains(""""type":"IllegalArgumentException"""") })
        assertTrue(Host.log().any { it.contains(""""type":"JSONException"""") })
        assertEquals(1, Host.count("nav_update"))
        assertEquals("Keep right", NavBus.latest?.english)
    }

    @Test
    fun arrivalFiresOnceWithin75mAndLaterUpdatesAreIgnored() {
        val reasons = mutableListOf<String>()
        Arrival.bind { reasons += it }
        val nav = Host.bind()
        // 76 m is outside the 75 m threshold, so arrival comes at 60 m. The update at 30 m after
        // arrival is ignored: it gives no second reason and no prompt.
        Host.send(nav, update("Arrive", 100, dest = 76))
        Host.send(nav, update("Arrive", 60, dest = 60))
        Host.send(nav, update("Arrive", 30, dest = 30))
        Host.awaitSpeech(1)
        assertEquals(listOf("distance"), reasons)
        assertEquals(1, Host.count("arrived"))
        assertTrue(Host.log().any { it.contains(""""event":"spoke","instruction":"Destination"""") })
        assertEquals(0, Host.count("prompt"))
    }
}
