package ai.talmerix.gpsprobe

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlin.concurrent.thread

/**
 * Fetches spoken audio for nav instructions from the voice server and plays it.
 *
 * onInstruction() dedupes on step + text, so the same instruction arriving
 * twice for the same step plays once.
 */
object Speaker {

    private const val TAG = "iSpeakGPS"

    /**
     * Only the most recent key is remembered. A, then B, then A again plays A twice.
     */
    private var lastKey: String? = null

    private var player: MediaPlayer? = null

    private var focusRequest: AudioFocusRequest? = null

    /**
     * @param instruction the instruction text to speak
     * @param stepNo      step identifier; disambiguates the same words said
     *                    on two different turns
     */
    fun onInstruction(ctx: Context, instruction: String?, stepNo: String? = null) {
        val text = instruction?.trim().orEmpty()
        if (text.isEmpty()) return

        // The step is part of the key: the same words on two different
        // steps are two different turns.
        val key = "${stepNo ?: ""}|$text"
        if (key == lastKey) return
        lastKey = key

        // Own thread — never block the GUI thread on a network call.
        thread { fetchAndPlay(ctx, text, 0.0, false) }
    }

    /** Reset per-route state. */
    fun reset() {
        lastKey = null
        PromptSchedule.reset()
    }

    /**
     * Scheduled delivery (see PromptSchedule): FAR and NEAR send the current
     * distance along, HERE sends the "here" phase without a distance.
     */
    fun speak(ctx: Context, instruction: String, due: PromptSchedule.Due) {
        val text = instruction.trim()
        if (text.isEmpty()) return
        val here = due.phase == PromptSchedule.Phase.HERE
        // 0.0 here means the request body carries the phase instead of a distance.
        val m = if (here) 0.0 else due.metersForSpeech
        thread { fetchAndPlay(ctx, text, m, here) }
    }

    private fun fetchAndPlay(ctx: Context, instruction: String, meters: Double, here: Boolean) {
        // A failed fetch retries once; a second failure is logged and a
        // warning tone is played instead.
        val first = attemptSpeak(ctx, instruction, meters, here, 1)
        // The retry follows the failure at once, with no delay.
        if (!first && !attemptSpeak(ctx, instruction, meters, here, 2)) {
            NavInfoDump.line(
                "{\"event\":\"speak_lost\",\"instruction\":${jsonString(instruction)}," +
                "\"after\":2}"
            )
            alertLost(ctx)
        }
    }

    /** One TTS fetch + play attempt. true = audio played, or the server
     *  declined (204 or 4xx), or no server is set; false = failure worth
     *  one retry. */
    private fun attemptSpeak(
        ctx: Context, instruction: String, meters: Double, here: Boolean, attempt: Int
    ): Boolean {
        val base = "https://voice.example".trimEnd('/')
        if (base.isEmpty()) {
            NavInfoDump.line("{\"event\":\"speak_skipped\",\"why\":\"GPS_VOICE_URL not set\"}")
            return true
        }
        return try {
            val conn = (URL("$base/api/gps/speak").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 5_000
                readTimeout = 12_000
                setRequestProperty("Content-Type", "application/json")
                val token = ""
                if (token.isNotEmpty()) setRequestProperty("X-Gps-Token", token)
            }
            OutputStreamWriter(conn.outputStream).use {
                // Phase wins over distance. Meters are truncated, e.g. 229.8 sends 229. A zero
                // distance sends neither field.
                val ph = if (here) ",\"phase\":\"here\""
                         else if (meters > 0) ",\"meters\":${meters.toInt()}" else ""
                it.write("{\"instruction\":${jsonString(instruction)}${ph}}")
            }
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                // The server chose silence for this instruction. Not a
                // failure: retrying can't change the answer.
                NavInfoDump.line(
                    "{\"event\":\"speak_silent\",\"instruction\":" +
                    "${jsonString(instruction)},\"gaps\":" +
                    "${jsonString(conn.getHeaderField("X-Gps-Gaps") ?: "")}}"
                )
                conn.disconnect()
                return true
            }
            if (code != HttpURLConnection.HTTP_OK) {
                NavInfoDump.line("{\"event\":\"speak_failed\",\"code\":$code,\"attempt\":$attempt}")
                conn.disconnect()
                // HTTP 5xx is worth one retry; a 4xx won't get better by
                // asking again.
                return code < 500
            }
            // The header value is percent-encoded UTF-8. URLDecoder also turns '+' into a space.
            val hmong = conn.getHeaderField("X-Gps-Hmong")?.let {
                URLDecoder.decode(it, "UTF-8")
            }.orEmpty()
            val ms = conn.getHeaderField("X-Gps-Ms") ?: "?"
            val cache = conn.getHeaderField("X-Gps-Cache") ?: "?"
            // The whole body is held in memory before playing.
            val wav = conn.inputStream.readBytes()
            conn.disconnect()

            // English in, Hmong out, synth time and cache status from the server.
            NavInfoDump.line(
                "{\"event\":\"spoke\",\"instruction\":${jsonString(instruction)}," +
                "\"hmong\":${jsonString(hmong)},\"ms\":\"$ms\",\"cache\":\"$cache\"," +
                "\"bytes\":${wav.size}}"
            )
            // Share the translation so it can be shown alongside the English.
            if (hmong.isNotEmpty()) NavBus.publishHmong(instruction, hmong)
            Log.i(TAG, "speak ${ms}ms $cache  \"$instruction\" -> \"$hmong\"")

            play(ctx, wav)
        } catch (t: Throwable) {
            Log.e(TAG, "speak failed", t)
            NavInfoDump.line(
                "{\"event\":\"speak_error\",\"attempt\":$attempt," +
                "\"msg\":${jsonString(t.message ?: "")}}"
            )
            false
        }
    }

    private fun alertLost(ctx: Context) {
        // Two short notes warn that an instruction was lost.
        try {
            val rate = 22050
            val ms = 180
            // Example: 22050 * 90 / 1000 = 1984 samples, about 90 ms, with integer division
            // dropping the .5.
            val gap = rate * 90 / 1000
            val n = rate * ms / 1000
            // Example: n = 3969 samples per note, so total = 3969 * 2 + 1984 = 9922.
            val total = n * 2 + gap
            val samples = ShortArray(total)
            var idx = 0
            fun tone(freq: Double) {
                for (i in 0 until n) {
                    if (idx >= total) break
                    // Linear fade in and out over 22050 * 0.012 ≈ 265 samples (12 ms), so each
                    // note starts and ends at zero instead of an abrupt step.
                    val env = minOf(1.0, minOf(i, n - i).toDouble() / (rate * 0.012))
                    // Peak 8000 out of 32767 is about a quarter of full scale.
                    samples[idx++] = (Math.sin(2 * Math.PI * freq * i / rate) *
                        8000 * env).toInt().toShort()
                }
            }
            tone(440.0) // A4, then a perfect fourth down
            // These samples stay zero from array creation, giving silence.
            idx += gap // silence between the two notes
            tone(330.0)
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(total * 2)
                .build()
            track.write(samples, 0, total)
            // The marker at the last sample releases the track once it has played. Nothing else
            // holds a reference to it.
            track.setNotificationMarkerPosition(total)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack?) { try { t?.release() } catch (_: Throwable) {} }
                override fun onPeriodicNotification(t: AudioTrack?) {}
            })
            track.play()
        } catch (t: Throwable) {
            Log.e(TAG, "lost-instruction tone failed", t)
        }
    }

    /** true = the prompt started playing. */
    @Synchronized
    private fun play(ctx: Context, wav: ByteArray): Boolean {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return try {
            // Every prompt reuses this one cache file, overwriting the last.
            val f = File(ctx.cacheDir, "prompt.wav")
            f.writeBytes(wav)

            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            // API 26+ needs an AudioFocusRequest. The request is kept so releaseFocus can abandon
            // the same one. MAY_DUCK lets other audio keep playing quieter.
            if (Build.VERSION.SDK_INT >= 26) {
                focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs).build().also { am.requestAudioFocus(it) }
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            }

            // A prompt still playing is cut off by the new one.
            player?.release()
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(attrs)
                setDataSource(f.absolutePath)
                setOnCompletionListener { releaseFocus(am) }
                setOnErrorListener { _, what, extra ->
                    NavInfoDump.line("{\"event\":\"play_error\",\"what\":$what,\"extra\":$extra}")
                    releaseFocus(am)
                    true
                }
                // Synchronous prepare is fine here because this runs on the worker thread.
                prepare()
                start()
            }
            true
        } catch (t: Throwable) {
            Log.e(TAG, "play failed", t)
            NavInfoDump.line("{\"event\":\"play_error\",\"msg\":${jsonString(t.message ?: "")}}")
            try { player?.release() } catch (_: Throwable) {}
            player = null
            releaseFocus(am)
            false
        }
    }

    private fun releaseFocus(am: AudioManager) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                focusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(null)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Clearing lastKey lets the same instruction play again after a stop. Unlike reset, the prompt
     * schedule is left as it is.
     */
    @Synchronized
    fun stop() {
        try { player?.release() } catch (_: Throwable) {}
        player = null
        lastKey = null
    }

    /**
     * Backslashes are escaped first so the quote escapes added after are not doubled. Newlines
     * become spaces and carriage returns are dropped.
     */
    private fun jsonString(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", "") + "\""
}
