package ai.talmerix.gpsprobe

import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class UpdateCheckTest : AppTest() {

    /** Asked is kept for the process; each test starts as a new process would. */
    @Before
    fun newProcess() = UpdateCheck::class.java.getDeclaredField("asked").run {
        isAccessible = true
        setBoolean(null, false)
    }

    @Test
    fun newerBuildAsksOnceAndUpdateNowOpensTheSite() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.await(1, "update_check")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // The server's default metadata names build 6, version 1.0.5.
        assertTrue(shadowOf(dialog).message.contains("Version 1.0.5 (build 6) is ready."))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The base address is opened with a trailing slash.
        assertEquals("https://voice.example/", opened.dataString)
        UpdateCheck.run(activity, "https://voice.example")
        Thread.sleep(500)
        // A second run in the same process writes no second check line.
        assertEquals(1, Host.count("update_check"))
    }

    @Test
    fun sameBuildOnlyLogs() {
        // Build 5 logs behind:false and shows no dialog.
        answer("/downloads/iSpeakHmongGPS.meta.json", 200, """{"versionCode": 5, "versionName": "1.0.4"}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.await(1, "update_check")
        assertTrue(Host.log().any { it.contains(""""latest":5,"behind":false""") })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
