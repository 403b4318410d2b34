/*
 * Sets the stored status of the given download item to DOWNLOADING through the manager's DAO.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal class LaunchDownloadDownloading(private val manager: DownloadManager, private val item: DownloadItem) {
    suspend fun run() {
        manager.dao.updateStatus(item.id, "DOWNLOADING")
    }
}
