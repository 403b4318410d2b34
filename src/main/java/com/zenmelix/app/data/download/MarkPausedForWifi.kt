/*
 * Sets the item to PAUSED by id, with a message that Wi-Fi dropped and resumes when available.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal suspend fun DownloadManager.markPausedForWifi(item: DownloadItem) {
                dao.updateStatus(
                    item.id,
                    "PAUSED",
                    "Wi-Fi disconnected; resume when Wi-Fi is available"
                )
            }
