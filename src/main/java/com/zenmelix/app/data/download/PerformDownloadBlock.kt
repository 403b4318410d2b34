/*
 * Downloads one HTTP response for a DownloadItem into a local file, either from the start or
 * resuming at a byte offset with Range and If-Range headers. A watcher coroutine ties the blocking
 * OkHttp call to the scope's cancellation. The response is checked for format, range consistency
 * and changed validators before any bytes are written. A rejected resume can fall back once to a
 * clean restart through performDownload. Accepted bytes stream into a RandomAccessFile with
 * throttled progress reports, and the final byte count is checked against the response lengths
 * before flushDownloadedFile runs.
 */
package com.zenmelix.app.data.download

import android.util.Log
import com.zenmelix.app.data.db.DownloadItem
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Returns normally on completion, on a Wi-Fi pause, or after handing off to a clean restart;
 * failed validation or streaming throws IOException, and cancellation surfaces from ensureActive.
 */
internal suspend fun DownloadManager.performDownloadBlock(
    scope: CoroutineScope,
    item: DownloadItem,
    headers: Map<String, String>,
    offset: Long,
    previous: DownloadManager.ResumeMetadata,
    allowCleanRestart: Boolean,
    file: File
) {
        val requestBuilder = Request.Builder().url(item.url)
        headers.forEach { (k, v) -> requestBuilder.header(k, v) }
        // Range is sent only for resumes; If-Range is added when ifRange yields a value, so a
        // server holding a different version answers with a full 200 instead of a 206.
        if (offset > 0) {
            requestBuilder.header("Range", "bytes=$offset-")
            DownloadProtocol.ifRange(previous.etag, previous.lastModified)?.let {
                requestBuilder.header("If-Range", it)
            }
        }

        val call = client.newCall(requestBuilder.build())
        // UNDISPATCHED runs the watcher up to awaitCancellation before launch returns, so
        // cancelling the scope at any point during execute or streaming cancels the call and
        // unblocks the IO read.
        val cancellationWatcher = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            val response = withContext(Dispatchers.IO) {
                call.execute()
            }
            response.use { resp ->
                val contentType = resp.header("Content-Type")
                if (DownloadProtocol.isAdaptive(item.url, contentType)) {
                    throw IOException(
                        "Unsupported offline format: this URL serves an HLS/DASH adaptive manifest, not a complete media file."
                    )
                }
                val newEtag = resp.header("ETag")
                val newLastModified = resp.header("Last-Modified")
                val isPartial = resp.code == 206
                val contentRange = if (isPartial) {
                    DownloadProtocol.parseContentRange(resp.header("Content-Range"), offset)
                } else {
                    null
                }
                // Content-Range bounds are inclusive, so bytes 1000-1999 gives 1000.
                val responseRangeLength = contentRange?.let { it.endInclusive - it.start + 1 }
                val responseBodyLength = resp.body?.contentLength() ?: -1L
                val validatorChanged = offset > 0 && DownloadProtocol.changedValidator(
                    oldEtag = previous.etag,
                    oldLastModified = previous.lastModified,
                    newEtag = newEtag,
                    newLastModified = newLastModified
                )
                // A 206 is inconsistent if its Content-Range cannot be parsed, or if the body
                // length is known and differs from the range length, such as range 1000-1999 with
                // Content-Length 500.
                val rangeMismatch = isPartial && (
                    contentRange == null ||
                        (responseRangeLength != null &&
                            responseBodyLength >= 0 &&
                            responseBodyLength != responseRangeLength
                        )
                    )

                // A 200 answer to a resume is not rejected here; startOffset below becomes zero
                // and the file is rewritten from the start.
                if (offset > 0 && (!resp.isSuccessful || (isPartial && (rangeMismatch || validatorChanged)))) {
                    if (!allowCleanRestart) {
                        throw IOException("Server returned an invalid or inconsistent byte range; restart required")
                    }
                    Log.i("DownloadManager", "Resume rejected; restarting ${item.id} from byte zero")
                    resp.close()
                    file.delete()
                    metadataFile(item).delete()
                    // The restart passes allowCleanRestart = false, so a second rejection throws
                    // instead of recursing again.
                    performDownload(
                        item = item,
                        file = file,
                        headers = headers,
                        offset = 0L,
                        previous = DownloadManager.ResumeMetadata(),
                        allowCleanRestart = false
                    )
                    return
                }
                if (!resp.isSuccessful) {
                    throw IOException("HTTP ${resp.code}: ${resp.message}")
                }
                // Appending needs a known total, so a 206 with a total of "*" or no total is
                // refused.
                if (isPartial && (contentRange == null || contentRange.total == null)) {
                    throw IOException("Invalid Content-Range; refusing to append response bytes")
                }

                val startOffset = if (isPartial) offset else 0L
                // For 206 "bytes 1000-1999/5000" totalBytes is 5000; for 200 it is Content-Length,
                // or -1 when the length is unknown.
                val totalBytes = if (isPartial) contentRange?.total ?: -1L else responseBodyLength
                val body = resp.body ?: throw IOException("Empty response body")
                if (startOffset == 0L) {
                    val source = body.source()
                    // The sample is read from a clone of the buffer, so the peeked bytes stay in
                    // the source for byteStream below; only fresh downloads are sniffed.
                    source.request(512)
                    val sample = source.buffer.clone().readByteArray(minOf(512L, source.buffer.size))
                    if (DownloadProtocol.isUnsupportedPayload(sample)) {
                        throw IOException("This response is a playlist or error page, not a complete offline video.")
                    }
                }
                checkStorageSpace(totalBytes, startOffset)

                // Validators are saved before writing, so an interrupted transfer can resume
                // later; a missing header keeps the previous value.
                writeMetadata(
                    item = item,
                    metadata = DownloadManager.ResumeMetadata(
                        newEtag ?: previous.etag,
                        newLastModified ?: previous.lastModified
                    )
                )
                withContext(Dispatchers.IO) { prepareDownloadTarget(item, totalBytes, startOffset) }
                var bytesRead = startOffset
                var lastReport = System.currentTimeMillis()
                // Seek to the resume offset so partial bytes are preserved and
                // only the newly downloaded range is written.
                RandomAccessFile(file, "rw").use { raf ->
                    if (startOffset == 0L) raf.setLength(0)
                    raf.seek(startOffset)
                    val buffer = ByteArray(256 * 1024)

                    body.byteStream().use { inputStream ->
                        var read: Int

                        while (true) {
                            coroutineContext.ensureActive()
                            // A Wi-Fi pause returns without error or flush, so the partial file
                            // and its metadata stay in place for a later resume.
                            if (isWifiOnlyDownloads() && !isOnWifi()) {
                                // Stop here and drop the active entry until Wi-Fi is back
                                withContext(Dispatchers.IO) { awaitWifi(item) }
                                _activeDownloads.value = _activeDownloads.value - item.id
                                return
                            }
                            read = inputStream.read(buffer)
                            if (read == -1) break

                            /*
                             * Keep a 32 MiB reserve beyond the next block free;
                             * this stops an unlimited download cleanly before
                             * the storage fills up.
                             */
                            if (availableBytes() < read.toLong() + 33_554_432L) {
                                throw IOException("Not enough free storage to continue this download.")
                            }
                            raf.write(buffer, 0, read)
                            bytesRead += read

                            val now = System.currentTimeMillis()
                            // Progress is stored at most once per 500 ms; snapshotBytes fixes the
                            // count that both the stored and the published progress use.
                            if (now - lastReport > 500) {
                                lastReport = now
                                val snapshotBytes = bytesRead
                                withContext(Dispatchers.IO) { updateStoredProgress(item, snapshotBytes) }
                                _activeDownloads.value = _activeDownloads.value.toMutableMap().also {
                                    it[item.id] = DownloadManager.DownloadProgress(item.id, snapshotBytes, totalBytes, "DOWNLOADING")
                                }
                            }
                        }
                    }
                    // Forces the written bytes to storage before the length checks and
                    // flushDownloadedFile.
                    raf.fd.sync()
                }

                // A resume at 1000 that yields 1000 bytes for range 1000-1999 ends with bytesRead
                // 2000, which passes the body and range checks below.
                if (bytesRead == startOffset) {
                    throw IOException("The server returned no media bytes")
                }
                val expectedBodyBytes = responseBodyLength
                if (expectedBodyBytes >= 0 && bytesRead - startOffset != expectedBodyBytes) {
                    throw IOException("Incomplete response body (${bytesRead - startOffset} of $expectedBodyBytes bytes)")
                }
                if (contentRange != null && bytesRead != contentRange.endInclusive + 1) {
                    throw IOException("Incomplete range response ending at byte ${bytesRead - 1}")
                }
                // With total 5000, that same bytesRead of 2000 fails here, so a range response
                // must reach the full total to complete.
                if (totalBytes > 0L && bytesRead < totalBytes) {
                    throw IOException("Incomplete download: $bytesRead / $totalBytes bytes")
                }
                withContext(Dispatchers.IO) { flushDownloadedFile(item, bytesRead) }
                _activeDownloads.value = _activeDownloads.value - item.id
                Log.i("DownloadManager", "Download completed: ${item.id} ($bytesRead bytes)")
            }
        } finally {
            // Cancelling the watcher runs its finally block, so call.cancel() is also invoked on
            // every exit path, including after a completed response.
            cancellationWatcher.cancel()
        }
}
