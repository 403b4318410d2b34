/*
 * Room entity that caches one fetched catalog page per key. The items are stored as a JSON string
 * together with their fetch time.
 */
package com.zenmelix.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Cached catalog page. */
@Entity(
    tableName = "catalog_cache",
    indices = [Index("addonId")]
)
data class CatalogCache(
    @PrimaryKey val key: String,
    val addonId: String,
    val addonName: String,
    val baseUrl: String,
    val type: String,
    val catalogId: String,
    val catalogName: String,
    val itemsJson: String,
    val fetchedAt: Long
)
