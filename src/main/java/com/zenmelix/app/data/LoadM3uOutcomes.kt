/*
 * Starts one child coroutine per URL and returns results in input order; one thrown failure
 * cancels the others and propagates.
 */
package com.zenmelix.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Parse M3U playlist URLs in parallel. */
internal suspend fun loadM3uOutcomes(
    urls: List<String>,
    repository: StreamRepository,
): List<Pair<List<CatalogRow>, String?>> =
    coroutineScope {
        urls.map { url ->
            async { repository.loadOnePlaylist(url) }
        }.awaitAll()
    }
