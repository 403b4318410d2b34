/*
 * Room access to the downloads table: observeAll emits every row newest first, getActive and
 * getAll read unfinished and finished rows, and the UPDATE queries change only the named columns
 * of one row by id. Status is free text, so the literal strings in these queries must match the
 * values callers pass to updateProgress and updateStatus.
 */
package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    @Query("SELECT * FROM downloads ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<DownloadItem>>

    @Query("SELECT * FROM downloads WHERE status IN ('QUEUED','DOWNLOADING','PAUSED','PREPARING') ORDER BY createdAt ASC")
    suspend fun getActive(): List<DownloadItem>

    /**
     * Despite its name, this returns only COMPLETED, FAILED and CANCELLED rows, newest first.
     */
    @Query("SELECT * FROM downloads WHERE status = 'COMPLETED' OR status = 'FAILED' OR status = 'CANCELLED' ORDER BY createdAt DESC")
    suspend fun getAll(): List<DownloadItem>

    @Query("SELECT * FROM downloads WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): DownloadItem?

    @Query("SELECT * FROM downloads WHERE url = :url LIMIT 1")
    suspend fun getByUrl(url: String): DownloadItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: DownloadItem)

    @Query("UPDATE downloads SET downloadedBytes = :bytes, status = :status WHERE id = :id")
    suspend fun updateProgress(id: String, bytes: Long, status: String)

    /**
     * Sets completedAt but leaves downloadedBytes unchanged.
     */
    @Query("UPDATE downloads SET status = 'COMPLETED', completedAt = :completedAt WHERE id = :id")
    suspend fun markCompleted(id: String, completedAt: Long)

    /**
     * Omitting error writes NULL, which clears any earlier message.
     */
    @Query("UPDATE downloads SET status = :status, error = :error WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, error: String? = null)

    @Query("UPDATE downloads SET posterUrl = :url, posterPath = :path WHERE id = :id")
    suspend fun updatePoster(id: String, url: String, path: String)

    @Query("DELETE FROM downloads WHERE id = :id")
    suspend fun deleteById(id: String)
}
