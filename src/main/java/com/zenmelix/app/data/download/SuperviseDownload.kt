/*
 * Runs a once-a-second supervision loop beside one download's segment workers. Each tick saves the
 * segments to the sidecar, publishes progress to the database and the live progress map, and may
 * split a segment to start another worker. Segments and workers are shared with the workers and
 * are touched under writeLock. The loop returns only when Wi-Fi-only mode loses Wi-Fi.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun DownloadManager.superviseDownload(
    scope: CoroutineScope,
    item: DownloadItem,
    target: File,
    sidecar: File,
    probe: DownloadManager.RangeProbe,
    headers: Map<String, String>,
    segments: MutableList<DownloadManager.Segment>,
    writeLock: Any,
    workers: MutableList<Job>,
    failure: AtomicBoolean,
    errorCount: Ref.IntRef,
    pausedByWifi: AtomicBoolean
) {
    while (true) {
        delay(1_000)
        if (isWifiOnlyDownloads && !isOnWifi) {
            // Workers receive this same flag, so setting it is visible to them.
            pausedByWifi.set(true)
            return
        }
        saveSegments(sidecar, probe, segments, writeLock)
        val downloaded = downloadedNow(writeLock, segments)
        withContext(Dispatchers.IO) {
            dao.updateProgress(item.id, downloaded, "DOWNLOADING")
        }
        _activeDownloads.value = _activeDownloads.value.toMutableMap().also {
            it[item.id] = DownloadManager.DownloadProgress(item.id, downloaded, probe.total, "DOWNLOADING")
        }
        val active = synchronized(writeLock) { workers.count { it.isActive } }
        // Skips splitting when no worker is running or eight already are.
        if (active !in 1 until 8) continue
        var added = false
        // Split the largest unfinished segment (over 8 MiB left) and give its upper half to a new worker
        synchronized(writeLock) {
            val largest = segments.filterNot { it.complete }.maxByOrNull { it.remaining }
            if (largest != null && largest.remaining > 8_388_608L) {
                // This is the midpoint of the unfinished bytes: for example, start 0, done 2 MiB
                // and remaining 20 MiB give middle 12 MiB.
                val middle = largest.start + largest.done + largest.remaining / 2
                val tail = DownloadManager.Segment(middle, largest.end)
                // Shrinks the old segment so the two ranges stay adjacent without overlap.
                largest.end = middle - 1
                segments.add(tail)
                added = true
            }
        }
        if (added) {
            synchronized(writeLock) {
                workers.add(
                    scope.launch {
                        runWorker(pausedByWifi, writeLock, item, target, headers, failure, segments, errorCount)
                    }
                )
            }
        }
    }
}
