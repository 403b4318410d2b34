/*
 * Marks the download with the given id as QUEUED in storage.
 */
package com.zenmelix.app.data.download

internal class ResumeDownloadUpdate(
    private val manager: DownloadManager,
    private val id: String,
) {
    internal suspend fun run() {
        manager.dao.updateStatus(id, "QUEUED")
    }
}
