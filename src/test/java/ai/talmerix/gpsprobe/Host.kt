package ai.talmerix.gpsprobe

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.google.android.libraries.mapsplatform.turnbyturn.TurnByTurnManager
import org.robolectric.Robolectric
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

    /** Waits until the speech threads have ended [n] requests in all, then idles the main looper. */
    fun awaitSpeech(n: Int) {
        val end = System.currentTimeMillis() + 15_000
        while (count("spoke") + count("speak_lost") + count("speak_silent") + count("speak_failed") < n &&
            System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(100)
        idle()
    }
}
