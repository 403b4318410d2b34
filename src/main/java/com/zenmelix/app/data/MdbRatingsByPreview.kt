package com.zenmelix.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Resolves mdblist ratings for the first [cap] of [targets], in parallel
 * batches of six, keyed by preview id.
 */
internal suspend fun CoroutineScope.mdbRatingsByPreview(
    targets: List<MetaPreview>,
    cap: Int,
    repository: StreamRepository,
): Map<String, MdbListApi.Ratings> =
    targets
        .take(cap)
        .chunked(6)
        .flatMap { chunk ->
            chunk
                .map { async { fetchMdbRatings(it, repository) } }
                .awaitAll()
        }
        .toMap()
