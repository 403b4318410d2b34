package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.data.trakt.TraktApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the Trakt and Simkl Up Next cards concurrently and launches the
 * library section loader on [effectScope].
 *
 * Up Next is published once the Trakt cards are in, then again with the
 * Simkl cards whose IMDb id is not already present, keeping the top 10.
 */
internal suspend fun CoroutineScope.loadLibraryContent(
    /** Scope the section loader is launched in. */
    effectScope: CoroutineScope,
    traktToken: String?,
    traktApi: TraktApi,
    traktWatchlist: MutableState<List<MetaPreview>>,
    repository: StreamRepository,
    simklToken: String?,
    simklApi: SimklApi,
    simklWatchlist: MutableState<List<MetaPreview>>,
    simklSections: MutableState<List<Pair<String, List<MetaPreview>>>>,
    simklCustomListSections: MutableState<List<Pair<String, List<MetaPreview>>>>,
    traktListSections: MutableState<List<Pair<String, List<MetaPreview>>>>,
    traktHistory: MutableState<List<MetaPreview>>,
    upNext: MutableState<List<UpNextCard>>
) {
    // Both account loads start concurrently; section loading is launched on
    // effectScope before either of them is awaited.
    val traktDeferred = async {
        val core = mutableListOf<UpNextCard>()
        // A null Trakt token skips both Trakt requests and leaves the Trakt result empty.
        if (traktToken != null) {
            // Watchlist failures are swallowed, and only the first 20 entries are resolved.
            runCatching { traktApi.getWatchlist(traktToken) }.getOrNull()?.let { wl ->
                loadPreviews(repository, wl.take(20).map { it.type to SvcEntry(it.key, it.title) }) { traktWatchlist.value = it }
            }
            // If Up Next fails, the Trakt result stays empty; cards are built concurrently and
            // keep entry order.
            runCatching { traktApi.getUpNext(traktToken) }.getOrNull()?.let { entries ->
                core += coroutineScope { entries.map { entry -> async { traktUpNextCard(entry, repository) } }.awaitAll() }
            }
        }
        core
    }
    val simklDeferred = async { loadSimklCards(simklToken, simklApi, simklWatchlist, repository) }
    effectScope.launch { loadSections(repository, simklSections, simklCustomListSections, traktListSections, traktHistory) }

    val traktCore = traktDeferred.await()
    // Published before Simkl is awaited, so Trakt cards appear without waiting; the order is
    // descending by IMDb id as a string.
    upNext.value = traktCore.sortedByDescending { it.key }.take(10)
    val simklCore = simklDeferred.await()
    // On a shared IMDb id the Trakt card wins; duplicates among the Simkl cards themselves are
    // kept.
    val seen = traktCore.map { it.key }.toSet()
    upNext.value = (traktCore + simklCore.filter { it.key !in seen }).sortedByDescending { it.key }.take(10)
}
