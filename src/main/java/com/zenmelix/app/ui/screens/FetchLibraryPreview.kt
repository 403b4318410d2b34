/*
 * Builds a small preview for one library id from its full metadata.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchLibraryPreview(id: String, repository: StreamRepository): MetaPreview? {
    // Returns null both when thirty seconds pass and when neither the series nor the movie lookup
    // gives a result.
    val detail = withTimeoutOrNull(30_000L) { fetchLibraryMeta(repository, id) } ?: return null
    return MetaPreview(
        id = id,
        type = detail.type,
        name = detail.name,
        poster = detail.poster,
        logo = detail.logo,
    )
}
