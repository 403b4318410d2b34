package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.WatchlistItem
import kotlinx.coroutines.flow.first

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

/** Takes a stored title out of the library (the watchlist). */
internal suspend fun removeLibraryItem(
    repository: StreamRepository,
    item: WatchlistItem,
) {
    // The write is a toggle, so it only runs while the entry is still stored.
    if (repository.watchlist.first().any { it.key == item.key }) toggleWatchlistItem(repository, item)
}
