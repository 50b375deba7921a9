package ai.talmerix.gpsprobe

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start under its host: the stand-in server, MainActivity, and the navigation engine's
 * part played from a drive file (-Ddrive=..., one update a line).
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun drive() {
        val server = StandInServer.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Host.acceptPrompts(activity)
            val messenger = Host.bind()
            for (line in File(System.getProperty("drive", "stubs/drive.jsonl")).readLines().filter { it.isNotBlank() }) {
                Host.send(messenger, line)
                Host.awaitSpeech(Host.count("prompt") + Host.count("arrived"))
                println("turn: ${activity.turn.text.toString().replace("\n", " / ")}    status: ${activity.status.text}")
            }
            println("navinfo.jsonl:")
            Host.log().forEach { println("  $it") }
        } finally {
            server.stop(0)
        }
    }
}
