/*
 * Room DAO for the addons table. Both reads order rows by sortOrder, with addedAt breaking ties,
 * either once or as a Flow. Writes upsert, delete by id, toggle home visibility or wipe the table.
 */
package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AddonDao {
    @Query("SELECT * FROM addons ORDER BY sortOrder ASC, addedAt ASC")
    fun observeAll(): Flow<List<InstalledAddon>>

    @Query("SELECT * FROM addons ORDER BY sortOrder ASC, addedAt ASC")
    suspend fun getAll(): List<InstalledAddon>

    /**
     * REPLACE makes an addon whose primary key already exists overwrite the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(addon: InstalledAddon)

    @Query("DELETE FROM addons WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("UPDATE addons SET showOnHome = :show WHERE id = :id")
    suspend fun setShowOnHome(id: String, show: Boolean)

    @Query("DELETE FROM addons")
    suspend fun clearAll()
}
