package com.zenmelix.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cached subtitle search results, keyed by title. */
@Entity(tableName = "subtitle_cache")
data class SubtitleCache(
    @PrimaryKey val key: String,
    val itemsJson: String,        // search results serialised as JSON
    val fetchedAt: Long,
)
