/*
 * Refetches full metadata for one preview and merges it into the shared working list only if it
 * has a non-blank poster.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository

internal suspend fun reResolveLibraryPreview(
    repository: StreamRepository,
    preview: MetaPreview,
    lock: Any,
    working: MutableList<MetaPreview>,
    index: Int,
    apply: (List<MetaPreview>) -> Unit,
) {
    val full = resolveLibraryMeta(repository, preview.type, preview.id) ?: return
    val posterUrl = full.poster
    if (posterUrl.isNullOrBlank()) return
    synchronized(lock) {
        // Name and poster are replaced, while logo and rating keep their old values when the new
        // ones are null.
        working[index] = working[index].copy(
            name = full.name,
            poster = full.poster,
            logo = full.logo ?: working[index].logo,
            imdbRating = full.imdbRating ?: working[index].imdbRating,
        )
        // Passes a snapshot copy, made while the lock is held, so apply is unaffected by later
        // edits.
        apply(working.toList())
    }
}
