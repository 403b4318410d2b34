/*
 * Reads and writes title status rows per profile, defaulting each query to CurrentProfile.id as
 * read at call time. Reads come back either as one-off suspend lists or as a Flow that Room
 * re-emits when the table changes, and upsert replaces a row with the same profile and key.
 */
package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TitleStatusDao {
    /**
     * Lists rows newest updatedAt first; the profile is fixed when this is called, so a collected
     * Flow keeps following that profile.
     */
    @Query("SELECT * FROM title_status WHERE profileId = :profileId ORDER BY updatedAt DESC")
    fun observeAll(profileId: String = CurrentProfile.id): Flow<List<TitleStatusItem>>

    @Query("SELECT * FROM title_status WHERE profileId = :profileId")
    suspend fun getAll(profileId: String = CurrentProfile.id): List<TitleStatusItem>

    @Query("SELECT * FROM title_status WHERE `key` = :key AND profileId = :profileId LIMIT 1")
    suspend fun getByKey(key: String, profileId: String = CurrentProfile.id): TitleStatusItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: TitleStatusItem)

    @Query("DELETE FROM title_status WHERE `key` = :key AND profileId = :profileId")
    suspend fun deleteByKey(key: String, profileId: String = CurrentProfile.id)

    /**
     * Runs the same delete as deleteForProfile but falls back to the current profile.
     */
    @Query("DELETE FROM title_status WHERE profileId = :profileId")
    suspend fun clearAll(profileId: String = CurrentProfile.id)

    @Query("DELETE FROM title_status WHERE profileId = :profileId")
    suspend fun deleteForProfile(profileId: String)
}
