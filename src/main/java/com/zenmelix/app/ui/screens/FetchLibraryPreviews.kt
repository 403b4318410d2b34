/*
 * Fetches previews for all ids at once, one async call each.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun fetchLibraryPreviews(
    ids: List<String>,
    repository: StreamRepository,
): List<MetaPreview> = coroutineScope {
    // awaitAll keeps the input order, and filterNotNull drops ids that failed or timed out.
    ids.map { id ->
        async { fetchLibraryPreview(id, repository) }
    }.awaitAll().filterNotNull()
}
