package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SearchHistory

/**
 * Recent searches as the search screen uses them: every write hands back the list as stored, so
 * the caller can put it straight into its state. The store itself is [SearchHistory] (newest
 * first, case-insensitive duplicates dropped, at most 12, queries under two characters ignored).
 */
internal object SearchHistoryRepository {
    fun get(context: Context): List<String> = SearchHistory.get(context)

    /** Records [query] (trimmed) and returns the updated history. */
    fun push(context: Context, query: String): List<String> {
        SearchHistory.add(context, query)
        return SearchHistory.get(context)
    }

    /** Forgets every recent search and returns the now empty history. */
    fun clear(context: Context): List<String> {
        SearchHistory.clear(context)
        return SearchHistory.get(context)
    }
}

/** Saves the current query as a settled search and refreshes [history] from the store. */
internal fun recordSettledSearch(
    appContext: Context,
    query: MutableState<String>,
    history: MutableState<List<String>>,
) {
    history.value = SearchHistoryRepository.push(appContext, query.value)
}
