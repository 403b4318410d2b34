/*
 * Saves a DASH download's progress as DOWNLOADING, with the sum of the shared byte counts taken
 * under the caller's lock.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DownloadManager.downloadDash(
    item: DownloadItem,
    sizesLock: Any,
    sizes: MutableMap<String, Long>,
) {
    // Summing inside sizesLock keeps concurrent writers from changing sizes mid-sum; for example
    // {a=100, b=250} gives 350.
    fun downloadedNow(): Long = synchronized(sizesLock) { sizes.values.sum() }

    // Report the bytes received so far; the total size is still unknown.
    withContext(Dispatchers.IO) {
        dao.upsert(
            item.copy(
                totalBytes      = -1L,
                downloadedBytes = downloadedNow(),
                status          = "DOWNLOADING",
            ),
        )
    }
}
