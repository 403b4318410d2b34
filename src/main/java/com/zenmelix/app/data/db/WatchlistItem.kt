/*
 * Holds one watchlist row per title and profile; addedAt drives the newest-first order in
 * WatchlistDao.observeAll.
 */
package com.zenmelix.app.data.db

import androidx.room.Entity

@Entity(tableName = "watchlist", primaryKeys = ["profileId", "key"])
data class WatchlistItem(
    val key: String,
    val addonId: String,
    val type: String,
    val metaId: String,
    val name: String,
    val poster: String?,
    val addedAt: Long,
    val logo: String? = null,
    val profileId: String = CurrentProfile.id,
)
