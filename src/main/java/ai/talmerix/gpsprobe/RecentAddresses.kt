/*
 * Keeps recent destinations in private shared preferences as one string joined by a separator
 * character: add rebuilds it with the new entry first and case-insensitive duplicates dropped, all
 * splits it back, and clear removes the key.
 */
package ai.talmerix.gpsprobe

import android.content.Context

/** Last MAX destinations navigated to.
 *  Trimmed strings, most recent first, deduped ignoring case. */
object RecentAddresses {
    private const val PREFS = "ispeak_gps"
    private const val KEY = "recent_addresses"
    const val MAX = 10
    private const val SEP = "\u001F" // unit separator

    fun all(ctx: Context): List<String> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
        if (raw.isEmpty()) return emptyList()
        // Blank pieces are dropped, so an empty stored value yields an empty list.
        return raw.split(SEP).filter { it.isNotBlank() }
    }

    fun add(ctx: Context, address: String) {
        val clean = address.trim()
        if (clean.isEmpty()) return
        val next = mutableListOf<String>()
        next.add(clean)
        for (s in all(ctx)) {
            if (!s.equals(clean, ignoreCase = true)) next.add(s)
            // The new entry counts toward MAX: with ten stored, it keeps the new one plus nine
            // others.
            if (next.size >= MAX) break
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, next.joinToString(SEP)).apply()
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
