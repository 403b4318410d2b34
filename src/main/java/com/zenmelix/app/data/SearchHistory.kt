/*
 * Keeps recent queries in a private SharedPreferences file as one newline-joined string. add reads
 * the current list through get, puts the trimmed query in front, removes earlier case-insensitive
 * matches and rewrites the string, while clear deletes the key.
 */
package com.zenmelix.app.data

import android.content.Context

/**
 * Lightweight recent-search store: most recent first, de-duplicated case-insensitive,
 * capped. Stored as a newline-joined string in its own prefs file.
 */
object SearchHistory {
    private const val PREFS = "pulse_search"
    private const val KEY_HISTORY = "history"
    private const val MAX_ENTRIES = 12

    fun get(context: Context): List<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_HISTORY, null)
            ?.split("\n")
            ?.filter { it.isNotBlank() }
            ?.distinct()
            ?.take(MAX_ENTRIES)
            ?: emptyList()

    fun add(context: Context, query: String) {
        val q = query.trim()
        // Queries shorter than two characters after trimming, such as "a" or "  b ", are not
        // stored.
        if (q.length < 2) return
        // With ["Dune", "Alien"] stored, adding "dune" gives ["dune", "Alien"].
        val updated = (listOf(q) + get(context).filterNot { it.equals(q, ignoreCase = true) })
            .take(MAX_ENTRIES)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_HISTORY, updated.joinToString("\n")).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_HISTORY).apply()
    }
}
