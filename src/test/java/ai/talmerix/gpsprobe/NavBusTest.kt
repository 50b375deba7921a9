/*
 * Tests NavBus: what an observer receives, and how a Hmong line is kept, dropped or ignored
 * depending on the English text it was given for.
 */
package ai.talmerix.gpsprobe

import org.junit.Assert.assertEquals
import org.junit.Test

class NavBusTest : AppTest() {

    @Test
    fun observerSeesTheTurnItsHmongAndTheClear() {
        val seen = mutableListOf<NavBus.Turn?>()
        NavBus.observe { seen += it }
        NavBus.publish("Turn left", 2, 300.0)
        NavBus.publishHmong("Turn left", "Tig laug")
        NavBus.clear()
        Host.idle()
        NavBus.observe(null)
        // The first null is delivered on registration. publishHmong sends a new Turn with the
        // Hmong line added, and clear sends null.
        assertEquals(listOf(null, NavBus.Turn("Turn left", 2, 300.0), NavBus.Turn("Turn left", 2, 300.0, "Tig laug"), null), seen)
    }

    @Test
    fun hmongIsKeptForTheSameTextAndDroppedForNewText() {
        NavBus.publish("Turn left", 2, 300.0)
        NavBus.publishHmong("Turn left", "Tig laug")
        // The same English text keeps its Hmong line across distance updates.
        NavBus.publish("Turn left", 2, 120.0)
        assertEquals("Tig laug", NavBus.latest?.hmong)
        NavBus.publish("Turn right", 3, 900.0)
        assertEquals(null, NavBus.latest?.hmong)
    }

    @Test
    fun lateHmongForAnOlderTurnIsIgnored() {
        NavBus.publish("Turn left", 2, 300.0)
        NavBus.publish("Turn right", 3, 900.0)
        // Hmong for text that is no longer current leaves the latest turn unchanged.
        NavBus.publishHmong("Turn left", "Tig laug")
        assertEquals(NavBus.Turn("Turn right", 3, 900.0), NavBus.latest)
    }
}
