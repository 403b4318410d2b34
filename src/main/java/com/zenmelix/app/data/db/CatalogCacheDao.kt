package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CatalogCacheDao {
    @Query("SELECT * FROM catalog_cache")
    suspend fun getAll(): List<CatalogCache>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<CatalogCache>)

    @Query("DELETE FROM catalog_cache WHERE addonId = :addonId")
    suspend fun deleteByAddonId(addonId: String)

    /** Drop the M3U playlist catalog matched by its [baseUrl]. */
    @Query("DELETE FROM catalog_cache WHERE addonId = 'm3u' AND baseUrl = :baseUrl")
    suspend fun deleteM3uPlaylist(baseUrl: String)

    @Query("DELETE FROM catalog_cache")
    suspend fun clearAll()

    /** Drop cache rows whose key isn't in [ids] (addon catalogs no longer exist). */
    @Query("DELETE FROM catalog_cache WHERE `key` NOT IN (:ids)")
    suspend fun pruneExcept(ids: List<String>)

    /** Drop rows whose serialized items exceed [maxBytes]; returns the number removed. */
    @Query("DELETE FROM catalog_cache WHERE length(itemsJson) > :maxBytes")
    suspend fun pruneOversized(maxBytes: Int): Int

    @Query("DELETE FROM catalog_cache WHERE `key` = :key")
    suspend fun deleteByKey(key: String)
}
