package com.zenmelix.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// One row per title marked as watched; upserting the same [key] replaces the existing row.
@Entity(tableName = "watched")
data class WatchedRecord(
    @PrimaryKey val key: String,
    val watchedAt: Long,
    val profileId: String = CurrentProfile.id,
)
