package ai.talmerix.gpsprobe

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class SpeakerTest : AppTest() {

    private val near = PromptSchedule.Due(PromptSchedule.Phase.NEAR, 200.0)

    @Test
    fun speakPlaysTheWavWithFocusAndHandsOnTheHmong() {
        // A turn with matching text is published first, so the Hmong answer has a turn to attach
        // to.
        NavBus.publish("Turn right", 2, 200.0)
        Speaker.speak(app, "Turn right", near)
        Host.awaitSpeech(1)
        assertEquals("hmn: Turn right", NavBus.latest?.hmong)
        // The saved prompt starts with a RIFF header.
        assertEquals("RIFF", File(app.cacheDir, "prompt.wav").readBytes().copyOf(4).decodeToString())
        val focus = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.durationHint)
        assertEquals(0, Host.count("play_error"))
    }

    @Test
    fun noContentIsSilenceWithNoRetry() {
        answer("/api/gps/speak", 204)
        Speaker.speak(app, "Turn right", near)
        Host.awaitSpeech(1)
        assertEquals(1, Host.count("speak_silent"))
        assertEquals(0, Host.count("speak_failed") + Host.count("speak_lost"))
        // A 204 gives no Hmong line on NavBus.
        assertNull(NavBus.latest)
    }

    @Test
    fun clientErrorIsNotRetried() {
        answer("/api/gps/speak", 404)
        Speaker.speak(app, "Turn right", near)
        Host.awaitSpeech(1)
        // A 404 fails once and is not counted as lost.
        assertEquals(1, Host.count("speak_failed"))
        assertEquals(0, Host.count("speak_lost"))
    }

    @Test
    fun serverErrorIsRetriedOnceThenLost() {
        answer("/api/gps/speak", 503)
        Speaker.speak(app, "Turn right", near)
        Host.await(1, "speak_lost")
        // A 503 fails twice, the second time being the one retry, and is then logged as lost.
        assertEquals(2, Host.count("speak_failed"))
        assertEquals(1, Host.count("speak_lost"))
    }

    @Test
    fun onInstructionPlaysOneStepAndTextOnceUntilStopped() {
        Speaker.onInstruction(app, "Merge", "3")
        // Same text after trimming with the same step is not spoken again.
        Speaker.onInstruction(app, " Merge ", "3")
        Host.awaitSpeech(1)
        Speaker.onInstruction(app, "Merge", "4")
        Host.awaitSpeech(2)
        Speaker.stop()
        // After stop, the same text and step are spoken again, giving three in all.
        Speaker.onInstruction(app, "Merge", "4")
        Host.awaitSpeech(3)
        assertEquals(3, Host.count("spoke"))
    }
}
