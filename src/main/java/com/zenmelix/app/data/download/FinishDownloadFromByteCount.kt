/*
 * Records a finished download: the counted bytes become both total and downloaded size, then the
 * item is marked completed with the current time and a notification is posted.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.notifications.DownloadNotifications

internal suspend fun DownloadManager.finishDownload(item: DownloadItem, downloaded: kotlin.jvm.internal.Ref.LongRef) {
        // Total comes from the count, so progress reads full, e.g. 5000 of 5000.
        dao.upsert(
            item.copy(
                totalBytes = downloaded.element,
                downloadedBytes = downloaded.element,
                status = "DOWNLOADING",
                error = null
            )
        )
        dao.markCompleted(item.id, System.currentTimeMillis())
        DownloadNotifications.postDownloadFinished(appContext, item.id, item.title)
    }
