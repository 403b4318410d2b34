/*
 * Saves the HLS download as in progress with total unknown (-1), taking downloaded bytes from
 * downloadHlsDownloadedNow over sizes.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal suspend fun DownloadManager.markHlsDownloading(item: DownloadItem, sizesLock: Any, sizes: MutableMap<Int, Long>) {
    dao.upsert(item.copy(totalBytes = -1L, downloadedBytes = downloadHlsDownloadedNow(sizesLock, sizes), status = "DOWNLOADING", error = null))
}
