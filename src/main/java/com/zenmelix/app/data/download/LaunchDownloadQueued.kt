/*
 * Returns the item to QUEUED status with the fixed reason text "Waiting for Wi-Fi".
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal class LaunchDownloadQueued(private val manager: DownloadManager, private val item: DownloadItem) {
    suspend fun run() {
        manager.dao.updateStatus(item.id, "QUEUED", "Waiting for Wi-Fi")
    }
}
