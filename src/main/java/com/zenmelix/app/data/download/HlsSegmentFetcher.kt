/*
 * Downloads every segment of an HLS playlist in parallel coroutines and writes each one to the
 * work directory, decrypting AES-128 segments when a matching key was fetched. Segments whose
 * staged file already matches a recorded size are skipped, which lets a download resume. The
 * shared sizes map is read and written only under sizesLock, handed to downloadHlsSaveSizes after
 * each segment, and totalled for progress updates. The semaphore limits how many segments are
 * fetched at once, and fetch returns only after every job has been awaited.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Concurrently downloads, optionally decrypts, and stores HLS download segments.
 * The semaphore bounds in-flight segment work; recorded sizes and progress are updated per segment.
 */
internal class HlsSegmentFetcher(
    private val manager: DownloadManager,
    private val media: DownloadManager.HlsMedia,
    private val sizesLock: Any,
    private val semaphore: Semaphore,
    private val workDir: File,
    private val sizes: MutableMap<Int, Long>,
    private val headers: Map<String, String>,
    private val keyBytesByUrl: Map<String, ByteArray>,
    private val sizesFile: File,
    private val item: DownloadItem
) {
    suspend fun fetch(scope: CoroutineScope) {
        val jobs = media.segmentUrls.mapIndexed { index, segUrl ->
            scope.async {
                // Each segment is staged in the work directory and joined later.
                val segFile = DownloadManager.downloadHlsSegmentFile(workDir, index)

                // Resume support: skip segments we know completed previously
                val priorSize = synchronized(sizesLock) { sizes[index] }
                // A segment is skipped only when a size was recorded, the file exists and its
                // length matches that size, so a missing or truncated file is fetched again.
                if (priorSize != null && segFile.exists() && segFile.length() == priorSize) {
                    return@async
                }

                // Every job starts at once, but only as many as the semaphore has permits fetch at
                // the same time; the finally block returns the permit even when the segment fails.
                semaphore.acquire()
                try {
                    // The free-space check runs before every segment, and the threshold is
                    // 33,554,432 bytes.
                    if (manager.availableBytes() < 32L * 1024 * 1024) {
                        throw IOException("Not enough free storage to continue this download.")
                    }

                    // The error message uses a 1-based number, so index 4 of 10 segments reads
                    // "Segment 5 of 10".
                    var segData = manager.fetchBytes(segUrl, headers)
                        ?: throw IOException("Segment ${index + 1} of ${media.segmentUrls.size} failed to download")

                    // Decrypt segment with the fetched AES-128 key, if any
                    val keyUrl = media.segments[index].keyUrl
                    // A segment is decrypted only when it names a key URL and that URL's bytes are
                    // in keyBytesByUrl.
                    val key = keyUrl?.let { keyBytesByUrl[it] }
                    if (key != null) {
                        val iv = media.segments[index].keyIv
                            ?: manager.sequenceIv(media.mediaSequence + index)
                        segData = manager.decryptAes128(segData, key, iv)
                    }

                    withContext(Dispatchers.IO) { segFile.writeBytes(segData) }

                    // The size is recorded only after the write has finished, so the resume check
                    // never trusts a partly written file.
                    synchronized(sizesLock) { sizes[index] = segData.size.toLong() }
                    DownloadManager.downloadHlsSaveSizes(manager, sizesLock, sizesFile, sizes)

                    val totalBytesSoFar = DownloadManager.downloadHlsDownloadedNow(sizesLock, sizes)
                    withContext(Dispatchers.IO) {
                        manager.dao.updateProgress(item.id, totalBytesSoFar, "DOWNLOADING")
                    }
                    // A new map is assigned rather than changing the old one, so observers of the
                    // state value see the change; -1 is passed as the total.
                    manager._activeDownloads.value = manager._activeDownloads.value.toMutableMap().apply {
                        this[item.id] = DownloadManager.DownloadProgress(item.id, totalBytesSoFar, -1L, "DOWNLOADING")
                    }
                } finally {
                    semaphore.release()
                }
            }
        }
        // An exception from any segment job is rethrown here when its Deferred is awaited.
        jobs.forEach { it.await() }
    }
}
