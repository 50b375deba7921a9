package ai.talmerix.gpsprobe

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Fetches the central "community-useful places" menu from the server
 * (GET /api/gps/menu) and caches the raw JSON on the device so the menu
 * works with no data. Only [refresh] touches the network.
 */
object Community {

    data class Entry(
        val label: String,
        val detail: String,
        val address: String,
        val lat: Double?,
        val lon: Double?
    ) {
        /** Best destination string: street address, else "lat,lon". "" = unnavigable. */
        fun destination(): String = when {
            address.isNotEmpty() -> address
            // Locale.US keeps a dot separator, e.g. lat 12.345678 gives "12.34568".
            lat != null && lon != null -> "%.5f,%.5f".format(Locale.US, lat, lon)
            else -> ""
        }
    }

    data class Subject(
        val id: Int,
        val name: String,
        val kind: String,
        val entries: List<Entry>,
        /** Short date stamp, e.g. "06/14-06/21". "" = unknown/none
         *  (missing or garbled dates). */
        val range: String = ""
    )

    private const val PREFS = "gpsMenuCache"
    private const val KEY = "menuJson"

    /**
     * "2026-11-16".."2026-11-23" → "11/16-11/23". Pure; "" when either date
     * is not 10 characters long.
     */
    private fun shortRange(from: String, to: String): String {
        // Only the length is checked; characters 5-6 and 8-9 are taken as month and day.
        if (from.length != 10 || to.length != 10) return ""
        val a = from.substring(5, 7) + "/" + from.substring(8, 10)
        val b = to.substring(5, 7) + "/" + to.substring(8, 10)
        return "$a-$b"
    }

    /**
     * Deterministic fingerprint of a parsed menu. Covers ids, names, ranges,
     * kinds, and for each entry its label, detail and destination.
     */
    fun signature(subjects: List<Subject>): String = buildString {
        // Order-sensitive: the same subjects in another order give a different signature.
        for (s in subjects) {
            append(s.id).append('|').append(s.name).append('|')
                .append(s.range).append('|')
                .append(s.kind).append('\n')
            for (e in s.entries) {
                append("  ").append(e.label).append('|').append(e.detail)
                    .append('|').append(e.destination()).append('\n')
            }
        }
    }

    private fun base(): String = "https://menu-host.example".trimEnd('/')

    /** Last good cached menu (possibly empty). Safe to call anywhere. */
    fun cached(ctx: Context): List<Subject> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // Stored text that no longer parses reads as an empty menu instead of throwing.
        return try { parse(JSONObject(raw)) } catch (_: Throwable) { emptyList() }
    }

    /**
     * Fetch + cache fresh. Returns the parsed menu on success, null on any
     * failure. Blocking — call off the main thread.
     */
    fun refresh(ctx: Context): List<Subject>? {
        val b = base()
        if (b.isEmpty()) return null
        return try {
            val conn = URL("$b/api/gps/menu").openConnection() as HttpURLConnection
            conn.requestMethod = "GET"; conn.connectTimeout = 6000; conn.readTimeout = 6000
            // Any status but 200 returns null and leaves the cache as it was.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); return null }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val parsed = parse(JSONObject(body))
            // Cached only after the body parsed, so a reply that fails to parse never replaces the
            // last good menu.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, body).apply()
            parsed
        } catch (_: Throwable) {
            NavInfoDump.line("""{"event":"menu_fetch_failed"}""")
            null
        }
    }

    /**
     * isNull is true for both a missing key and a JSON null, so either gives "".
     */
    private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key, "").trim()

    /** Parse { subjects: [{ id, name, kind, range, entries: [{ label, detail, address, lat, lon }] }] }. */
    private fun parse(j: JSONObject): List<Subject> {
        val arr = j.optJSONArray("subjects") ?: return emptyList()
        val out = mutableListOf<Subject>()
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val name = s.optString("name", "").trim()
            if (name.isEmpty()) continue
            val kind = s.optString("kind", "list")
            val entries = mutableListOf<Entry>()
            val ea = s.optJSONArray("entries")
            if (ea != null) for (k in 0 until ea.length()) {
                val e = ea.optJSONObject(k) ?: continue
                val label = e.str("label"); if (label.isEmpty()) continue
                val addr = e.str("address")
                val lat = if (e.isNull("lat")) null else e.optDouble("lat")
                val lon = if (e.isNull("lon")) null else e.optDouble("lon")
                val ent = Entry(label, e.str("detail"), addr, lat, lon)
                // An entry with no address and without both coordinates has an empty destination
                // and is dropped; its subject is still kept, possibly with no entries.
                if (ent.destination().isNotEmpty()) entries.add(ent)   // skip unnavigable
            }
            // "range" is optional: absent or null gives "".
            val range = s.optJSONObject("range")
                ?.let { shortRange(it.str("from"), it.str("to")) }
                ?: ""
            // A missing id becomes 0, so several subjects can share it.
            out.add(Subject(s.optInt("id", 0), name, kind, entries, range))
        }
        return out
    }
}
