package com.bralaza.app

import android.content.Context

object RecentlyViewedManager {
    private const val PREFS_NAME = "BralaZaPrefs"
    private const val KEY_RECENT = "recently_viewed"
    private const val MAX_SIZE   = 6

    data class RecentShop(val uid: String, val name: String, val market: String)

    // Clean a string for storage — remove chars used as delimiters
    private fun clean(s: String) = s.replace("|", " ").replace(",", " ").trim()

    fun add(context: Context, uid: String, name: String, market: String) {
        val current = getAll(context).toMutableList()

        // Remove if already exists (dedupe + move to front)
        current.removeAll { it.uid == uid }

        // Add to front — clean name and market of delimiter chars
        val cleanName   = clean(name)
        val cleanMarket = clean(market)
        /**
         * Delimiters are stripped from name and market, but uid is stored as given.
         */
        current.add(0, RecentShop(uid, cleanName, cleanMarket))

        // Trim to max size
        if (current.size > MAX_SIZE) current.removeAt(current.size - 1)

        // Save
        val raw = current.joinToString(",") { "${it.uid}|${it.name}|${it.market}" }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_RECENT, raw).apply()
    }

    fun getAll(context: Context): List<RecentShop> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_RECENT, "") ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        // Tokens with fewer than three parts are skipped instead of failing the whole list.
        return raw.split(",").mapNotNull { token ->
            val parts = token.split("|")
            if (parts.size >= 3) RecentShop(parts[0], parts[1], parts[2]) else null
        }
    }
}
