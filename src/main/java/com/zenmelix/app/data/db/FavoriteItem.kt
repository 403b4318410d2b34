package com.zenmelix.app.data.db

import androidx.room.Entity

/**
 * profileId isolates favorites per profile. DAO queries filter by
 * CurrentProfile.id by default so each profile sees only its own favorites.
 */
@Entity(tableName = "favorites", primaryKeys = ["profileId", "key"])
data class FavoriteItem(
    val key: String,
    val addonId: String,
    val type: String,
    val metaId: String,
    val name: String,
    val poster: String?,
    val addedAt: Long,
    val logo: String? = null,
    val profileId: String = CurrentProfile.id
)
