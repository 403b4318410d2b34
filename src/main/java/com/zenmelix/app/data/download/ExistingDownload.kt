/*
 * Fetches the stored download record for a URL through the manager's dao.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal suspend fun DownloadManager.existingDownload(url: String): DownloadItem? = dao.getByUrl(url)
