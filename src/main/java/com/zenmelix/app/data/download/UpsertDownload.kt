/*
 * Passes a download record to the manager's dao upsert call.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

internal suspend fun DownloadManager.upsertDownload(item: DownloadItem) = dao.upsert(item)
