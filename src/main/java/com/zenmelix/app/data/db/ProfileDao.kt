/*
 * Room access to the profiles table: getAll and observeAll list profiles oldest first by
 * created_at, the Flow re-emitting whenever the table changes, and upsert replaces any row with
 * the same id.
 */
package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {

    @Query("SELECT * FROM profiles ORDER BY created_at ASC")
    suspend fun getAll(): List<ProfileRow>

    @Query("SELECT * FROM profiles ORDER BY created_at ASC")
    fun observeAll(): Flow<List<ProfileRow>>

    @Query("SELECT * FROM profiles WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): ProfileRow?

    @Query("SELECT * FROM profiles WHERE is_default = 1 LIMIT 1")
    suspend fun getDefault(): ProfileRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: ProfileRow)

    @Query("DELETE FROM profiles WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Call this before markDefault when switching the default; otherwise several rows can keep
     * is_default = 1, and getDefault, limited to one row, returns just one of them.
     */
    @Query("UPDATE profiles SET is_default = 0")
    suspend fun clearDefaults()

    @Query("UPDATE profiles SET is_default = 1 WHERE id = :id")
    suspend fun markDefault(id: String)
}
