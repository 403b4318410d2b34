/*
 * Lists items whose status is DOWNLOADING or QUEUED, filtering every row in memory.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal suspend fun DownloadManager.getActiveItems(): List<DownloadItem> {
    return dao.getAll().filter { it.status == "DOWNLOADING" || it.status == "QUEUED" }
}
