/*
 * Tests RecentAddresses: newest first, trimmed, duplicates removed ignoring case, at most ten
 * kept, blank input ignored, and clear.
 */
package ai.talmerix.gpsprobe

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecentAddressesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun newestFirstThenCleared() {
        RecentAddresses.add(app, "1 Main St")
        RecentAddresses.add(app, " 40.7128,-74.0060 ")
        assertEquals(listOf("40.7128,-74.0060", "1 Main St"), RecentAddresses.all(app))
        RecentAddresses.clear(app)
        assertEquals(emptyList<String>(), RecentAddresses.all(app))
    }

    @Test
    fun dedupesIgnoringCaseKeepsTenAndIgnoresBlank() {
        // Eleven adds keep only the newest ten. Re-adding "5 MAIN ST" moves it to the front with
        // its new casing. The blank add changes nothing, so "11 Main St" comes second.
        for (i in 1..11) RecentAddresses.add(app, "$i Main St")
        RecentAddresses.add(app, "5 MAIN ST")
        RecentAddresses.add(app, "  ")
        val all = RecentAddresses.all(app)
        assertEquals(10, all.size)
        assertEquals(listOf("5 MAIN ST", "11 Main St"), all.take(2))
        assertEquals(1, all.count { it.equals("5 main st", ignoreCase = true) })
    }
}
