package ai.talmerix.gpsprobe

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * A screen 1000 dp tall lets every row be laid out, because rows() reads only the child views that
 * are actually laid out.
 */
@Config(qualifiers = "h1000dp")
class MainActivityTest : AppTest() {

    private lateinit var activity: MainActivity

    private fun rows(): List<String> {
        // Running the main looper for 100 ms lets pending layout happen before the children are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return (0 until activity.list.childCount).map { (activity.list.getChildAt(it) as TextView).text.toString() }
    }

    private fun click(label: String) {
        val screen = activity.field.parent as ViewGroup
        (0 until screen.childCount).map { screen.getChildAt(it) }.first { (it as? TextView)?.text == label }.performClick()
    }

    @Test
    fun listsTheMenuNavigatesAndShowsTheTurn() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = listOf("Markets 12/12-12/19", "  Hmong Village", "  Farmers market", "Clinics", "  Community clinic")
        // Waits up to about five seconds (100 × 50 ms) for the background menu refresh.
        for (i in 1..100) if (rows().isEmpty()) Thread.sleep(50)
        assertEquals(menu, rows())
        // Child 2 is "  Farmers market", whose destination is the coordinates checked next.
        activity.list.getChildAt(2).performClick()
        assertEquals("44.94880,-93.08610", activity.field.text.toString())

        activity.field.setText("40.7128,-74.0060")
        click("Go")
        // The new destination is listed first, ahead of the menu rows.
        assertEquals(listOf("40.7128,-74.0060") + menu, rows())
        assertEquals("Navigating to 40.71280,-74.00600", activity.status.text.toString())

        NavBus.publish("Turn left", 2, 200.0)
        NavBus.publishHmong("Turn left", "Tig laug")
        // The turn text changes only after the main looper has run.
        Host.idle()
        assertEquals("Turn left\nTig laug", activity.turn.text.toString())

        click("Clear recent")
        assertEquals(menu, rows())
    }
}
