package com.zenmelix.app.data

import com.zenmelix.app.data.db.WatchlistItem

/**
 * Only poster and logo change; every other field is written as passed in item.
 */
suspend fun StreamRepository.upsertWatchlistArtwork(item: WatchlistItem, poster: String, logo: String?) {
    db.watchlistDao().apply { upsert(item.copy(poster = poster, logo = logo)) }
}
