/*
 * Gathers subtitles from all matching enabled addons concurrently, preferring a cache entry under
 * six hours old. Results are merged, deduplicated by URL and cached only when non-empty, so an
 * empty search is retried next time.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.data.db.SubtitleCache
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** Aggregate subtitles for an IMDb id across every enabled addon that provides them for the type; each addon gets 20 seconds. Cached for 6 hours under its own key. */
suspend fun searchSubtitles(repository: StreamRepository, type: String, imdbId: String): List<Subtitle> {
    val key = "$type|$imdbId"
    val now = System.currentTimeMillis()
    // Stale entries fall through to a fresh fetch.
    repository.db.subtitleCacheDao().getByKey(key)?.let { cached ->
        if ((now - cached.fetchedAt) < 6 * 60 * 60 * 1000L) return CatalogCodec.decodeSubtitles(cached.itemsJson)
    }
    val addons = repository.enabledAddons().filter { addon -> addon.hasSubtitles && addon.supportsTypeForSubtitles(repository, type) }
    val results = coroutineScope {
        // A timeout or failure counts as no subtitles from that addon, while cancellation is
        // rethrown.
        addons.map { addon -> async { withTimeoutOrNull(20_000) { try { repository.addonRequest(SubtitleAggregation.subtitleRequest(repository, addon, type, imdbId)) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() } } ?: emptyList() } }.awaitAll().flatten()
    }
    // The first occurrence of each URL wins, in addon order.
    val merged = results.distinctBy { it.url }
    if (merged.isNotEmpty()) {
        repository.db.subtitleCacheDao().upsert(SubtitleCache(key, CatalogCodec.encodeSubtitles(merged), now))
    }
    return merged
}

/**
 * An addon that declares no types is treated as supporting every type.
 */
private fun InstalledAddon.supportsTypeForSubtitles(repository: StreamRepository, type: String): Boolean {
    val types = repository.addonTypes(this)
    return types.isEmpty() || type in types
}
