/*
 * Writes the item's current byte count by id and keeps its status at DOWNLOADING.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal suspend fun DownloadManager.updateDownloadProgress(item: DownloadItem, bytesNow: Long) {
                dao.updateProgress(item.id, bytesNow, "DOWNLOADING")
            }
