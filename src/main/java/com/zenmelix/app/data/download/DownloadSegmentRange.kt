/*
 * Streams one HTTP range response into a shared file at a fixed offset, recording progress on the
 * segment under the shared lock. A watcher coroutine ties the blocking call to coroutine
 * cancellation and is cancelled on every exit. The response must be 206 with a Content-Range
 * accepted for `from`. A stream that ends while bytes remain raises IOException.
 */
package com.zenmelix.app.data.download

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call

/** Streams bytes for a single segment range from an open [Call] into [file] at [from]. */
internal suspend fun CoroutineScope.downloadSegmentRange(
    call: Call,
    from: Long,
    lock: Any,
    file: File,
    segment: DownloadManager.Segment,
) {
    // Started undispatched so the watcher is already waiting before the blocking execute begins,
    // letting scope cancellation abort the call.
    val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
        watchSegmentCall(call)
    }
    try {
        val resp = withContext(Dispatchers.IO) {
            executeSegmentCall(call)
        }
        resp.use { r ->
            if (r.code != 206) throw IOException("Range refused (HTTP ${r.code})")
            if (DownloadProtocol.parseContentRange(r.header("Content-Range"), from) == null) {
                throw IOException("Invalid Content-Range for segment")
            }
            val body = r.body ?: throw IOException("Empty segment body")
            // Resumes the count from progress already recorded on the segment.
            var written = synchronized(lock) { segment.done }
            var complete = false
            RandomAccessFile(file, "rw").use { raf ->
                raf.seek(from)
                val buf = ByteArray(262144)
                body.byteStream().use { input ->
                    while (true) {
                        coroutineContext.ensureActive()
                        val left = synchronized(lock) {
                            // End is inclusive: start 0, end 99, written 40 gives 60 bytes left.
                            segment.end - (segment.start + written) + 1L
                        }
                        if (left <= 0L) {
                            complete = true
                            break
                        }
                        // The read is capped at `left`, so extra bytes from the server are never
                        // written past the segment end.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        if (n == -1) break
                        raf.write(buf, 0, n)
                        written += n
                        synchronized(lock) { segment.done = written }
                    }
                }
            }
            val leftover = synchronized(lock) { segment.remaining }
            // If the server closes the stream while bytes are still owed, the segment fails.
            if (!complete && leftover > 0) {
                throw IOException("Segment ended early ($leftover bytes left)")
            }
        }
    } finally {
        // The watcher's finally also cancels the call, on success as well as on failure.
        watcher.cancel()
    }
}
