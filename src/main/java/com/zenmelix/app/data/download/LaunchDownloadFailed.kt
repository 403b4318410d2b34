/*
 * Marks the item FAILED, storing the exception message cut to its first 200 characters, or null if
 * it has none.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem
import kotlin.text.take

internal class LaunchDownloadFailed(
    private val manager: DownloadManager,
    private val item: DownloadItem,
    private val e: Exception,
) {
    suspend fun run() {
        manager.dao.updateStatus(item.id, "FAILED", e.message?.take(200))
    }
}
