/*
 * Manages the per-profile watchlist through Room, defaulting each query to CurrentProfile.id as
 * read at call time. Callers can observe the whole list or a single key as Flows, fetch once with
 * suspend calls, upsert, or delete by key or by profile.
 */
package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchlistDao {
    @Query("SELECT * FROM watchlist WHERE profileId = :profileId ORDER BY addedAt DESC")
    fun observeAll(profileId: String = CurrentProfile.id): Flow<List<WatchlistItem>>

    @Query("SELECT * FROM watchlist WHERE profileId = :profileId")
    suspend fun getAll(profileId: String = CurrentProfile.id): List<WatchlistItem>

    /**
     * Emits null while no row matches the key, and emits again when the row is added, changed or
     * removed, because Room observes the table.
     */
    @Query("SELECT * FROM watchlist WHERE `key` = :key AND profileId = :profileId LIMIT 1")
    fun observeByKey(key: String, profileId: String = CurrentProfile.id): Flow<WatchlistItem?>

    @Query("SELECT * FROM watchlist WHERE `key` = :key AND profileId = :profileId LIMIT 1")
    suspend fun getByKey(key: String, profileId: String = CurrentProfile.id): WatchlistItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: WatchlistItem)

    @Query("DELETE FROM watchlist WHERE `key` = :key AND profileId = :profileId")
    suspend fun deleteByKey(key: String, profileId: String = CurrentProfile.id)

    @Query("DELETE FROM watchlist WHERE profileId = :profileId")
    suspend fun clearAll(profileId: String = CurrentProfile.id)

    @Query("DELETE FROM watchlist WHERE profileId = :profileId")
    suspend fun deleteForProfile(profileId: String)
}
