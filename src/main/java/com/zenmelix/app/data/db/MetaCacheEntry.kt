package com.zenmelix.app.data.db

import androidx.room.Entity

/**
 * Persistent cache of addon `/meta/{type}/{id}.json` responses.
 *
 * Keyed by the composite (type, metaId). Scalar `poster` / `background` / `logo` /
 * `imdbRating` are stored as columns; the variable-shape `videos` array is a JSON
 * blob, and other fields ride the `extraJson` catch-all.
 */
@Entity(tableName = "meta_cache", primaryKeys = ["type", "metaId"])
data class MetaCacheEntry(
    val type: String,
    val metaId: String,
    val name: String,
    val poster: String?,
    val background: String?,
    val logo: String?,
    val imdbRating: String?,
    val videosJson: String,
    val fetchedAt: Long,
    val servedByAddonId: String?,
    val extraJson: String?,
)
