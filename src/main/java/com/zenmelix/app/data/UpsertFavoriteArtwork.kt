package com.zenmelix.app.data

import com.zenmelix.app.data.db.FavoriteItem

/**
 * Only poster and background change; every other field is written as passed in item.
 */
suspend fun StreamRepository.upsertFavoriteArtwork(item: FavoriteItem, poster: String, background: String) {
    db.favoriteDao().apply { upsert(item.copy(poster = poster, background = background)) }
}
