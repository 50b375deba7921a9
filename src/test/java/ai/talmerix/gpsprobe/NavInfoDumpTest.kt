/*
 * Tests NavInfoDump's file: the path start returns, an "at" stamp exactly once per line, and
 * dump's reflective JSON for a NavInfo.
 */
package ai.talmerix.gpsprobe

import com.google.android.libraries.mapsplatform.turnbyturn.model.NavInfo
import com.google.android.libraries.mapsplatform.turnbyturn.model.StepInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NavInfoDumpTest {
    private val dir = RuntimeEnvironment.getApplication().filesDir

    @Test
    fun linesGoToNavinfoJsonlEachStampedOnce() {
        assertEquals(File(dir, "navinfo.jsonl").absolutePath, NavInfoDump.start(dir))
        NavInfoDump.line("""{"event":"x"}""")
        NavInfoDump.line("""{"at":7,"event":"y"}""")
        NavInfoDump.record("z", "text")
        val lines = File(dir, "navinfo.jsonl").readLines()
        // Four lines means start writes one line of its own before the three written here.
        assertEquals(4, lines.size)
        assertTrue(lines.all { Regex("\"at\":").findAll(it).count() == 1 })
        // A line without "at" gets a numeric stamp put first; a line that already has one is kept
        // byte for byte.
        assertTrue(lines[1].matches(Regex("""\{"at":\d+,"event":"x"}""")))
        assertEquals("""{"at":7,"event":"y"}""", lines[2])
    }

    @Test
    fun recordDumpsNestedGettersByReflection() {
        // A null distance dumps as null, an empty array as [], and the quotes in the text come out
        // escaped.
        val info = NavInfo(StepInfo("Turn \"left\"", 2, 7), 120, null, arrayOf(), false)
        val dump = NavInfoDump.dump(info, 3)
        assertTrue(dump, dump.contains(""""currentStep":{"""))
        assertTrue(dump, dump.contains(""""fullInstructionText":"Turn \"left\"""""))
        assertTrue(dump, dump.contains(""""distanceToFinalDestinationMeters":null"""))
        assertTrue(dump, dump.contains(""""remainingSteps":[]"""))
    }
}
