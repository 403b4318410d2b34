/*
 * Loads every stored download and keeps only those whose status is PAUSED, FAILED or QUEUED,
 * dropping all others.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal class QueuedDownloadItems(
    private val manager: DownloadManager,
) {
    internal suspend fun load(): List<DownloadItem> =
        manager.dao
            .getAll()
            .filter {
                it.status == "PAUSED" ||
                    it.status == "FAILED" ||
                    it.status == "QUEUED"
            }
}
