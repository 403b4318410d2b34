/*
 * Fetches the stored download record for the given id from the DAO.
 */
package com.zenmelix.app.data.download

internal class ResumeDownloadItemLookup(
    private val manager: DownloadManager,
    private val id: String,
) {
    internal suspend fun load() = manager.dao.getById(id)
}
