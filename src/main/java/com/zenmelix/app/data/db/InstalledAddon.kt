package com.zenmelix.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An installed addon with the manifest keys its consumers need (Home filtering,
 * addon logos, reload). Most fields have defaults.
 */
@Entity(tableName = "addons")
data class InstalledAddon(
    @PrimaryKey val id: String,
    val name: String,
    val version: String,
    val description: String,
    val baseUrl: String,
    /** Comma-separated types, e.g. "movie,series,other". */
    val types: String,
    /** Comma-separated resources, e.g. "catalog,meta,stream,subtitles". */
    val resources: String = "catalog,meta,stream",
    val preinstalled: Boolean = false,
    val enabled: Boolean = true,
    val configurable: Boolean = false,
    val showOnHome: Boolean = true,
    val logoUrl: String = "",
    val sortOrder: Int = 0,
    val starred: Boolean = false,
    val addedAt: Long,
) {
    /** Convenience parsers — keeps callers from re-splitting on commas. */
    val resourceSet: Set<String>
        get() = resources.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /**
     * Each check re-splits resources, then matches exactly and case-sensitively after trimming, so
     * " catalog " counts but "Catalog" does not. An empty resources string gives an empty set, so
     * every flag is false.
     */
    val hasCatalog: Boolean get() = resourceSet.contains("catalog")
    val hasMeta: Boolean get() = resourceSet.contains("meta")
    val hasStream: Boolean get() = resourceSet.contains("stream")
    val hasSubtitles: Boolean get() = resourceSet.contains("subtitles")
}
