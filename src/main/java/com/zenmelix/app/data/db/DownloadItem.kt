/*
 * Room row for one download, keyed by id; a totalBytes of -1 marks an unknown size, and status
 * holds text that DownloadDao compares as strings such as 'QUEUED'.
 */
package com.zenmelix.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class DownloadItem(
    @PrimaryKey val id: String,
    val url: String,
    val title: String,
    val fileName: String,
    val filePath: String,
    val totalBytes: Long = -1,
    val downloadedBytes: Long = 0,
    val status: String = "QUEUED",
    val error: String? = null,
    val headersJson: String = "{}",
    val createdAt: Long,
    val completedAt: Long? = null,
    val posterUrl: String? = null,
    val posterPath: String? = null   // local cached poster path
)
