package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.WatchlistItem

// ─── Add to List bottom sheet ─────────────────────────────────────────────────

/** Toggle an item in/out of the watchlist. */
suspend fun toggleWatchlistItem(
    repository: StreamRepository,
    libraryItem: WatchlistItem,
) {
    // Every field comes straight from the stored item, so the toggle targets the same addon, type
    // and id it was saved under.
    repository.toggleWatchlist(
        addonId              = libraryItem.addonId,
        type                 = libraryItem.type,
        metaId               = libraryItem.metaId,
        name                 = libraryItem.name,
        poster               = libraryItem.poster,
    )
}
