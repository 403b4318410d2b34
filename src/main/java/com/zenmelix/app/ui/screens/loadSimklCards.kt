package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.simkl.SimklApi

/**
 * Loads Simkl's "plantowatch" and "watching" lists. The first 20
 * plan-to-watch entries are loaded as watchlist previews; watching entries
 * are enriched into "Continue watching" cards.
 */
suspend fun loadSimklCards(
    simklToken: String?,
    simklApi: SimklApi,
    simklWatchlist: MutableState<List<MetaPreview>>,
    repository: StreamRepository,
): List<UpNextCard> {
    val cards = mutableListOf<UpNextCard>()
    // Without a token, neither Simkl list is requested and the result is empty.
    val token = simklToken ?: return cards
    // A failed plan-to-watch fetch leaves simklWatchlist unchanged and watching entries still
    // load.
    runCatching { simklApi.getPlanToWatch(token) }.getOrNull()
        ?.let { planned -> loadPreviews(repository, planned.take(20).map { it.type to SvcEntry(it.key, it.title, it.poster) }) { simklWatchlist.value = it } }
    // A failed watching fetch returns an empty list instead of throwing.
    val watching = runCatching { simklApi.getWatching(token) }.getOrNull() ?: return cards
    cards += simklUpNextCards(watching, repository)
    return cards
}
