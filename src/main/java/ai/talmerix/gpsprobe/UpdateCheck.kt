/*
 * Checks once per process whether a newer build is published under a given base address and, if
 * so, asks the user to update. run starts a background thread that calls fetch, compares the
 * fetched version code with a fixed installed number, logs the result, and only for a higher code
 * posts a dialog back to the UI thread.
 */
package ai.talmerix.gpsprobe

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

// One alert per process: asked is never cleared, so the dialog can't respawn on every recreate.
// Nothing here downloads or installs anything; it only asks and opens the page in the browser.
object UpdateCheck {
    @Volatile private var asked = false

    fun run(act: Activity, baseUrl: String) {
        if (asked) return
        // The flag is set before the blank-URL check, so a call with a blank base still uses up
        // the single check.
        asked = true
        if (baseUrl.isBlank()) return
        thread {
            val remote = fetch(baseUrl.trimEnd(*charArrayOf()) + "/downloads/iSpeakHmongGPS.meta.json") ?: return@thread
            val (code, name) = remote
            val installed = 5
            // Equal counts as current. A remote code of 5 only logs behind=false, while 6 logs
            // behind=true and goes on to the dialog.
            if (code <= installed) {
                NavInfoDump.line("""{"event":"update_check","installed":$installed,"latest":$code,"behind":false}""")
                return@thread
            }
            NavInfoDump.line("""{"event":"update_check","installed":$installed,"latest":$code,"behind":true}""")
            act.runOnUiThread {
                // The fetch can outlast the activity, and building a dialog on a finishing or
                // destroyed activity would fail, so the alert is dropped in that case.
                if (act.isFinishing || act.isDestroyed) return@runOnUiThread
                AlertDialog.Builder(act)
                    .setTitle("A newer version is available")
                    .setMessage(
                        "You are using 1.0.4 (build $installed).\n" +
                        "Version $name (build $code) is ready.\n\n" +
                        "Newer versions give more accurate directions and distances. " +
                        "Please update when you can.\n\n" +
                        "You can finish this drive first — Update later keeps everything working as it is."
                    )
                    .setPositiveButton("Update now") { _, _ -> openUpdatePage(act, baseUrl) }
                    .setNegativeButton("Update later", null)
                    .setCancelable(true)
                    .show()
            }
        }
    }

    // Opens the update page in the browser; any failure is ignored.
    private fun openUpdatePage(act: Activity, baseUrl: String) {
        runCatching {
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl.trimEnd(*charArrayOf()) + "/")))
        }
    }

    private fun fetch(url: String): Pair<Int, String>? {
        var conn: HttpURLConnection? = null
        // runCatching turns any exception, such as a 6-second timeout, into null. Disconnect is
        // then attempted in every case, even when conn was never set.
        return runCatching {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000; readTimeout = 6_000; requestMethod = "GET"
            }
            if (conn!!.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
            val body = conn!!.inputStream.bufferedReader().use { it.readText() }
            // The body is scanned with regexes, not parsed. For example, {"versionCode": 7,
            // "versionName": "1.2"} gives (7, "1.2"). A missing code yields null, and a missing
            // name falls back to "7".
            val code = Regex("\"versionCode\"\\s*:\\s*(\\d+)").find(body)
                ?.groupValues?.get(1)?.toIntOrNull() ?: return@runCatching null
            val name = Regex("\"versionName\"\\s*:\\s*\"([^\"]+)\"").find(body)
                ?.groupValues?.get(1) ?: code.toString()
            code to name
        }.getOrNull().also { runCatching { conn?.disconnect() } }
    }
}
