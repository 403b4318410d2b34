/*
 * Records a download as finished in the database, then posts a completion notification.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.notifications.DownloadNotifications

internal suspend fun DownloadManager.finishDownload(item: DownloadItem, probe: DownloadManager.RangeProbe) {
    // Both byte counts are set to probe.total, so progress reads complete before markCompleted.
    dao.upsert(item.copy(status = "DOWNLOADING", totalBytes = probe.total, downloadedBytes = probe.total, error = null))
    dao.markCompleted(item.id, System.currentTimeMillis())
    DownloadNotifications.postDownloadFinished(appContext, item.id, item.title)
}
