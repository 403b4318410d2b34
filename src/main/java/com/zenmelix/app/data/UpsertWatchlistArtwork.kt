package com.zenmelix.app.data

import com.zenmelix.app.data.db.WatchlistItem

/**
 * Only poster and background change; every other field is written as passed in item.
 */
suspend fun StreamRepository.upsertWatchlistArtwork(item: WatchlistItem, poster: String, background: String) {
    db.watchlistDao().apply { upsert(item.copy(poster = poster, background = background)) }
}
