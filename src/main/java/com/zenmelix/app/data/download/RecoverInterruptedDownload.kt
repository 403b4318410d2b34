/*
 * Resets the given item's stored status to QUEUED, regardless of its previous status.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal class RecoverInterruptedDownload(
    private val manager: DownloadManager,
    private val item: DownloadItem,
) {
    internal suspend fun run() {
        manager.dao.updateStatus(item.id, "QUEUED")
    }
}
