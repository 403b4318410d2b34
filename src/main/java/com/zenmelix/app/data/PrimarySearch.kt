package com.zenmelix.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Searches TMDB directly with [key], attaching popularity signals to the
 * previews. When [type] is given only matching previews are kept; "tv" also
 * matches previews of type "series".
 */
internal suspend fun CoroutineScope.searchPrimaryTmdb(key: String, q: String, type: String?): List<CachedMeta> {
    // Both requests start before either is awaited, so they run concurrently.
    val d1 = async { TmdbClient.search(key, q) }
    val d2 = async { TmdbClient.searchWithPopularity(key, q) }
    val previews = d1.await()
    val sigs = d2.await()
    val merged = TmdbClient.attachPopularity(previews, sigs)
    // A null type keeps every preview.
    val filtered = merged.filter { p ->
        type == null || p.type == type || (type == "tv" && p.type == "series")
    }
    return filtered.map { CachedMeta("plavio-tmdb-search", "Plavio Search", "", it) }
}
