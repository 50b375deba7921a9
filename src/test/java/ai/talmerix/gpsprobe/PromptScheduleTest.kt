/*
 * Tests PromptSchedule.update band by band. Each call gives a Due or null for one step key and
 * distance. onRouteChanged marks a fresh route, and reset before each test starts a new one.
 */
package ai.talmerix.gpsprobe

import ai.talmerix.gpsprobe.PromptSchedule.Phase.FAR
import ai.talmerix.gpsprobe.PromptSchedule.Phase.HERE
import ai.talmerix.gpsprobe.PromptSchedule.Phase.NEAR
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PromptScheduleTest {

    @Before
    fun newRoute() = PromptSchedule.reset()

    private fun phases(key: String, vararg meters: Double, lastStep: Boolean = false) =
        meters.map { PromptSchedule.update(key, it, lastStep)?.phase }

    @Test
    fun farNearAndHereBandsOncePerStep() {
        PromptSchedule.onRouteChanged()
        // On a fresh route, 2500 is still outside FAR, and FAR comes at 2400. NEAR comes at 230
        // and HERE at 40. Every other reading gives null, because each band is spoken once per
        // step.
        assertEquals(listOf(null, FAR, null, NEAR, null, HERE, null), phases("1|a", 2500.0, 2400.0, 1000.0, 230.0, 100.0, 40.0, 10.0))
    }

    @Test
    fun midRouteStepSkipsTheBandsItStartsInside() {
        // Mid-route, a step first seen at 1500 m gets no FAR; at 200 m it gets NEAR. A step first
        // seen at 100 m gets HERE at 30 m.
        assertEquals(listOf(null, NEAR), phases("1|a", 1500.0, 200.0))
        assertEquals(listOf(null, HERE), phases("2|b", 100.0, 30.0))
    }

    @Test
    fun freshRouteAnnouncesTheBandItStartsInside() {
        PromptSchedule.onRouteChanged()
        assertEquals(listOf(FAR), phases("1|a", 1500.0))
        // Only the first step of a fresh route announces the band it starts in.
        assertEquals(listOf(null), phases("2|b", 1500.0))
    }

    @Test
    fun lastStepSpeaksWithin75mOrAfterAStallWithin150m() {
        // On the last step, 100 m is silent and 75 m gives HERE.
        assertEquals(listOf(null, HERE), phases("1|a", 100.0, 75.0, lastStep = true))
        assertEquals(listOf(null), phases("2|b", 120.0, lastStep = true))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        // 120 m is silent at first; after 15 s of clock time and little progress, 121 m gives
        // HERE.
        assertEquals(listOf(HERE), phases("2|b", 121.0, lastStep = true))
        assertEquals(listOf(null), phases("3|c", 200.0, lastStep = true))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        // At 200 m, even a 30 s stall stays silent, being outside 150 m.
        assertEquals(listOf(null), phases("3|c", 200.0, lastStep = true))
    }
}
