package com.zenmelix.app.data.download

import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Streams [url] into [dest], sending [headers] and, when [skipBytes] > 0, a
 * `Range` header so the server resumes after the bytes already on disk. If the
 * host ignores the Range request and answers 200 (full body), the body writer
 * is told to skip the first [skipBytes] bytes.
 *
 * Returns false on a non-2xx response, a missing body or any other exception.
 * A [CancellationException] is rethrown so cancellation propagates to the caller.
 */
internal class FetchFileSlice(
    private val url: String,
    private val manager: DownloadManager,
    private val headers: Map<String, String>,
    private val skipBytes: Long,
    private val dest: File,
) {
    suspend fun run(scope: CoroutineScope): Boolean {
        val reqBuilder = Request.Builder().url(url)
        headers.forEach { (k, v) -> reqBuilder.header(k, v) }
        // Open-ended range: with skipBytes 1000 this asks for byte 1000 through the end of the
        // file.
        if (skipBytes > 0) reqBuilder.header("Range", "bytes=$skipBytes-")
        val req = reqBuilder.build()
        val call = manager.client.newCall(req)
        // Blocking I/O on Dispatchers.IO does not observe coroutine
        // cancellation, so a watcher cancels the underlying OkHttp Call as
        // soon as this coroutine is cancelled.
        val callWatcher = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } catch (t: Throwable) {
                call.cancel()
                throw t
            }
        }
        try {
            val resp = withContext(Dispatchers.IO) { call.execute() }
            return resp.use { r ->
                if (!r.isSuccessful) return@use false
                val body = r.body ?: return@use false
                // Only a 200 means Range was ignored and the whole file came back. A 206 already
                // starts at skipBytes, so nothing is skipped.
                var bytesToSkip = if (skipBytes > 0 && r.code == 200) skipBytes else 0L
                withContext(Dispatchers.IO) { writeBody(body, dest, bytesToSkip) }
                true
            }
        } catch (e: CancellationException) {
            // Caught before the generic handler, which would otherwise turn cancellation into a
            // false result.
            throw e
        } catch (e: Exception) {
            return false
        } finally {
            // Runs on every exit path so the watcher never outlives this fetch.
            callWatcher.cancel()
        }
    }
}
