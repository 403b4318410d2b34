/*
 * Room access to favorites, scoped by profile: every query binds profileId, and all but
 * deleteForProfile default it to CurrentProfile.id, so callers that omit it act on the active
 * profile. upsert takes the profile from the item, and its REPLACE overwrites any row with the
 * same profileId and key.
 */
package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites WHERE profileId = :profileId ORDER BY addedAt DESC")
    fun observeAll(profileId: String = CurrentProfile.id): Flow<List<FavoriteItem>>

    @Query("SELECT * FROM favorites WHERE profileId = :profileId ORDER BY addedAt DESC")
    suspend fun getAll(profileId: String = CurrentProfile.id): List<FavoriteItem>

    @Query("SELECT * FROM favorites WHERE `key` = :key AND profileId = :profileId LIMIT 1")
    suspend fun getByKey(key: String, profileId: String = CurrentProfile.id): FavoriteItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: FavoriteItem)

    @Query("DELETE FROM favorites WHERE `key` = :key AND profileId = :profileId")
    suspend fun deleteByKey(key: String, profileId: String = CurrentProfile.id)

    /**
     * Same SQL as deleteForProfile, but it defaults to the active profile.
     */
    @Query("DELETE FROM favorites WHERE profileId = :profileId")
    suspend fun clearAll(profileId: String = CurrentProfile.id)

    // Removes every favorite belonging to the given profile
    @Query("DELETE FROM favorites WHERE profileId = :profileId")
    suspend fun deleteForProfile(profileId: String)
}
