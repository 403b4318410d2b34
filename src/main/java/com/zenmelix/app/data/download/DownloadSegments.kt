package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.downloadSegments(
    manager: DownloadManager,
    jobs: List<DownloadManager.DownloadDashJob>,
    sizesLock: Any,
    semaphore: Semaphore,
    sizes: MutableMap<String, Long>,
    headers: Map<String, String>,
    sizesFile: File,
    item: DownloadItem,
) {
    // Every job starts at once; the semaphore bounds concurrent fetches.
    jobs.map { job ->
        async {
            manager.downloadSegment(job, sizesLock, semaphore, sizes, headers, sizesFile, item)
        }
    }.forEach { it.await() }
}

private suspend fun DownloadManager.downloadSegment(
    job: DownloadManager.DownloadDashJob,
    sizesLock: Any,
    semaphore: Semaphore,
    sizes: MutableMap<String, Long>,
    headers: Map<String, String>,
    sizesFile: File,
    item: DownloadItem,
) {
    // Segments already complete on disk are skipped.
    val known = synchronized(sizesLock) { sizes[job.key] }
    // A segment is skipped only when its recorded size equals the file's current length, so a
    // partly written file is fetched again.
    if (known != null && job.file.exists() && job.file.length() == known) {
        return
    }
    semaphore.withPermit {
        // The 32 MiB (33,554,432 bytes) free-space check runs inside the permit, before every
        // segment fetch, not once per download.
        if (availableBytes() < 32 * 1024 * 1024) {
            throw IOException("Not enough free storage to continue this download.")
        }
        val slice = job.sliceOf
        if (slice == null) {
            val bytes = fetchBytes(job.url!!, headers)
            if (bytes == null) throw IOException("A DASH segment failed to download (${job.key})")
            withContext(Dispatchers.IO) { job.file.writeBytes(bytes) }
        } else {
            val ok = fetchFileSlice(slice.singleFileUrl!!, headers, slice.singleFileSkip, job.file)
            if (!ok) throw IOException("A DASH segment failed to download (${job.key})")
        }
        // The size recorded is read back from disk, matching what the skip check compares against.
        val len = withContext(Dispatchers.IO) { job.file.length() }
        synchronized(sizesLock) { sizes[job.key] = len }
        saveSizes(sizesLock, sizesFile, sizes)
        val total = downloadedNow(sizesLock, sizes)
        withContext(Dispatchers.IO) { dao.updateProgress(item.id, total, "DOWNLOADING") }
        _activeDownloads.value = _activeDownloads.value.toMutableMap().also {
            it[item.id] = DownloadManager.DownloadProgress(item.id, total, -1L, "DOWNLOADING")
        }
    }
}
