package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

/** Persists the total size and the current segment progress, marking the item as downloading. */
internal suspend fun saveSegmentProgress(
    manager: DownloadManager,
    item: DownloadItem,
    probe: DownloadManager.RangeProbe,
    lock: Any,
    segments: List<DownloadManager.Segment>,
) {
    val dao = manager.dao
    // Clears any earlier error; progress is read through downloadedNow with the shared lock.
    dao.upsert(item.copy(totalBytes = probe.total, downloadedBytes = downloadedNow(lock, segments), status = "DOWNLOADING", error = null))
}
