package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.StreamRepository

// Tries the id as a series first, then falls back to a movie lookup.
internal suspend fun fetchLibraryMeta(
    repository: StreamRepository,
    id: String,
): MetaDetail? {
    // A thrown error counts as not found, so both lookups failing yields null, not an exception.
    runCatching { repository.getMetaFromAny(null, "series", id) }.getOrNull()?.let { return it }
    return runCatching { repository.getMetaFromAny(null, "movie", id) }.getOrNull()
}
