package ai.talmerix.gpsprobe

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.google.android.libraries.mapsplatform.turnbyturn.TurnByTurnManager
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The hosts' part: the navigation engine's messages and the device's media player. */
object Host {

    /** Binds NavForwardingService as the navigation engine does and returns its messenger. */
    fun bind(): Messenger =
        Messenger(Robolectric.buildService(NavForwardingService::class.java).create().get().onBind(Intent()))

    /** Lets Robolectric's media player take the WAV that Speaker writes. */
    fun acceptPrompts(ctx: Context) {
        val path = File(ctx.cacheDir, "prompt.wav").absolutePath
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(500, 0))
    }

    /** Sends one update in the TurnByTurn stand-in's form, or [what] with no update. */
    fun send(messenger: Messenger, json: String?, what: Int = 7200) {
        val msg = Message.obtain(null, what)
        msg.data = Bundle().apply { if (json != null) putString(TurnByTurnManager.KEY, json) }
        messenger.send(msg)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun log(): List<String> = NavInfoDump.file()?.readLines().orEmpty()

    fun count(event: String) = log().count { it.contains("\"event\":\"$event\"") }

    /** Waits until the log holds [n] lines of [events] in all, then idles the main looper. */
    fun await(n: Int, vararg events: String) {
        val end = System.currentTimeMillis() + 15_000
        while (events.sumOf { count(it) } < n && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(100)
        idle()
    }

    /** Waits until the speech threads have ended [n] requests in all. */
    fun awaitSpeech(n: Int) = await(n, "spoke", "speak_lost", "speak_silent", "speak_failed")
}

/** A fresh log and route for each test, with the stand-in server up. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var server: HttpsServer

    @Before
    fun startApp() {
        NavInfoDump.start(app.filesDir)
        Arrival.reset()
        Arrival.bind { }
        Speaker.reset()
        NavBus.clear()
        Host.acceptPrompts(app)
        server = StandInServer.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /** The server answers [path] with [code] and [body] from now on. */
    fun answer(path: String, code: Int, body: String = "") =
        server.createContext(path) { StandInServer.send(it, code, body.toByteArray()) }
}
