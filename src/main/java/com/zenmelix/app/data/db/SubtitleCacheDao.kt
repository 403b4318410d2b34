/*
 * Room access to subtitle_cache: getByKey returns null on a miss, upsert overwrites any existing
 * row for the same key, and clearAll empties the whole table.
 */
package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SubtitleCacheDao {
    @Query("SELECT * FROM subtitle_cache WHERE `key` = :key LIMIT 1")
    suspend fun getByKey(key: String): SubtitleCache?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: SubtitleCache)

    @Query("DELETE FROM subtitle_cache")
    suspend fun clearAll()
}
