/*
 * Selects queued downloads plus paused ones whose error text begins with the Wi-Fi disconnect
 * message.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal suspend fun DownloadManager.wifiBlockedDownloads(): List<DownloadItem> = dao.getAll().filter {
    it.status == "QUEUED" || (it.status == "PAUSED" && it.error?.startsWith("Wi-Fi disconnected") == true)
}
