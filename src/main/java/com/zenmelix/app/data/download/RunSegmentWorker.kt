/*
 * Runs one segmented-download worker by passing every argument straight through to runWorker, with
 * the lock, flags, segment list and failure counter shared with the caller.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.db.DownloadItem

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

/** Runs one worker of the segmented download. */
internal suspend fun runSegmentWorker(
    wifiStop: AtomicBoolean,
    lock: Any,
    manager: DownloadManager,
    item: DownloadItem,
    file: File,
    headers: Map<String, String>,
    failures: AtomicBoolean,
    segments: MutableList<DownloadManager.Segment>,
    failureCount: Ref.IntRef,
) {
    // Arguments are positional, so their order must match runWorker's parameters.
    runWorker(wifiStop, lock, manager, item, file, headers, failures, segments, failureCount)
}
