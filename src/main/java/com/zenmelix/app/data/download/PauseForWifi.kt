/*
 * Marks a download paused in the database with a Wi-Fi resume message.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

private suspend fun DownloadManager.pauseForWifi(item: DownloadItem) {
    dao.updateStatus(item.id, "PAUSED", "Wi-Fi disconnected; resume when Wi-Fi is available")
}
