/*
 * Room DAO for the playback_state table, with every query filtered by profileId; where it has a
 * default, that is CurrentProfile.id, read on each call. Saves use upsert, and reads return one
 * row, all rows, or a Flow sorted by updatedAt, newest first.
 */
package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaybackDao {
    @Upsert
    suspend fun upsert(state: PlaybackState)

    /**
     * Backticks make SQLite read key as a column name.
     */
    @Query("SELECT * FROM playback_state WHERE `key` = :key AND profileId = :profileId LIMIT 1")
    suspend fun getByKey(key: String, profileId: String = CurrentProfile.id): PlaybackState?

    @Query("SELECT * FROM playback_state WHERE profileId = :profileId ORDER BY updatedAt DESC")
    fun observeRecent(profileId: String = CurrentProfile.id): Flow<List<PlaybackState>>

    // One-shot: every saved playback state for this profile.
    @Query("SELECT * FROM playback_state WHERE profileId = :profileId")
    suspend fun getAll(profileId: String = CurrentProfile.id): List<PlaybackState>

    @Query("DELETE FROM playback_state WHERE `key` = :key AND profileId = :profileId")
    suspend fun deleteByKey(key: String, profileId: String = CurrentProfile.id)

    @Query("DELETE FROM playback_state WHERE profileId = :profileId")
    suspend fun deleteForProfile(profileId: String)

    /**
     * This runs the same delete as deleteForProfile but defaults to the current profile, so other
     * profiles' rows are kept.
     */
    @Query("DELETE FROM playback_state WHERE profileId = :profileId")
    suspend fun clearAll(profileId: String = CurrentProfile.id)
}
