package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface MetaCacheDao {
    /**
     * Upsert on the (type, metaId) key replaces the whole row, including fetchedAt.
     */
    @Upsert
    suspend fun upsert(row: MetaCacheEntry)

    @Query("SELECT * FROM meta_cache WHERE type = :type AND metaId = :metaId LIMIT 1")
    suspend fun get(type: String, metaId: String): MetaCacheEntry?

    /** Row count. */
    @Query("SELECT COUNT(*) FROM meta_cache")
    suspend fun count(): Int

    /**
     * Evict up to [n] rows, oldest `fetchedAt` first, by rowid (avoids
     * `DELETE ... ORDER BY ... LIMIT`, which SQLite does not support by default).
     * Returns the number deleted.
     */
    @Query(
        "DELETE FROM meta_cache WHERE rowid IN " +
            "(SELECT rowid FROM meta_cache ORDER BY fetchedAt ASC LIMIT :n)"
    )
    /**
     * In SQLite a negative n means no limit and deletes every row. Zero deletes none.
     */
    suspend fun evictOldest(n: Int): Int

    @Query("DELETE FROM meta_cache")
    suspend fun clearAll()
}
