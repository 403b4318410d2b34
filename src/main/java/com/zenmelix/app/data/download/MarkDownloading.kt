/*
 * Upserts the item as DOWNLOADING with the given total and starting byte offset, clearing any
 * earlier error.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal suspend fun DownloadManager.markDownloading(item: DownloadItem, totalBytes: Long, startByte: Long) {
        dao.upsert(item.copy(totalBytes = totalBytes, downloadedBytes = startByte, status = "DOWNLOADING", error = null))
    }
