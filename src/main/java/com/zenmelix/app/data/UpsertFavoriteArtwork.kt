package com.zenmelix.app.data

import com.zenmelix.app.data.db.FavoriteItem

/**
 * Only poster and logo change; every other field is written as passed in item.
 */
suspend fun StreamRepository.upsertFavoriteArtwork(item: FavoriteItem, poster: String, logo: String?) {
    db.favoriteDao().apply { upsert(item.copy(poster = poster, logo = logo)) }
}
