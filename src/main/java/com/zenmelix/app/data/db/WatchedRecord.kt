package com.zenmelix.app.data.db

import androidx.room.Entity

// One row per title marked as watched; upserting the same [key] in the same profile replaces the
// existing row.
@Entity(tableName = "watched", primaryKeys = ["profileId", "key"])
data class WatchedRecord(
    val key: String,
    val watchedAt: Long,
    val profileId: String = CurrentProfile.id,
)
