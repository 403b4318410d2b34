/*
 * Finalizes a finished DASH download in the database, then posts a download-finished notification
 * for it.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.notifications.DownloadNotifications

internal suspend fun DownloadManager.completeDashDownload(item: DownloadItem, size: Long) {
    // Stores the final size as both downloaded and total bytes and clears any earlier error before
    // completion is marked.
    dao.upsert(item.copy(downloadedBytes = size, totalBytes = size, status = "DOWNLOADING", error = null))
    dao.markCompleted(item.id, System.currentTimeMillis())
    DownloadNotifications.postDownloadFinished(appContext, item.id, item.title)
}
