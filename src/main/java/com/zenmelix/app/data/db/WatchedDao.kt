/*
 * Stores watched markers per profile, with every default profileId read from CurrentProfile.id
 * when called. observeKeys selects only the key column and re-emits on table changes, giving a key
 * list for membership checks without loading watchedAt.
 */
package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchedDao {
    @Query("SELECT `key` FROM watched WHERE profileId = :profileId")
    fun observeKeys(profileId: String = CurrentProfile.id): Flow<List<String>>

    @Query("SELECT * FROM watched WHERE profileId = :profileId")
    suspend fun getAll(profileId: String = CurrentProfile.id): List<WatchedRecord>

    /**
     * A second upsert for the same profile and key replaces the earlier row, including its
     * watchedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: WatchedRecord)

    @Query("DELETE FROM watched WHERE `key` = :key AND profileId = :profileId")
    suspend fun deleteByKey(key: String, profileId: String = CurrentProfile.id)

    @Query("DELETE FROM watched WHERE profileId = :profileId")
    suspend fun clearAll(profileId: String = CurrentProfile.id)

    @Query("DELETE FROM watched WHERE profileId = :profileId")
    suspend fun deleteForProfile(profileId: String)
}
