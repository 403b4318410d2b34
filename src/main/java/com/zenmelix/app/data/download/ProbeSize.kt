/*
 * Asks the server for a file's size with a HEAD request carrying the normalized headers, returning
 * the Content-Length, or -1 when it is unknown.
 */
package com.zenmelix.app.data.download

import android.util.Log
import java.util.concurrent.CancellationException
import okhttp3.Request

internal class ProbeSize(
    private val url: String,
    private val manager: DownloadManager,
    private val headers: Map<String, String>,
) {
    internal suspend fun probe(): Long =
        try {
            val request =
                Request
                    .Builder()
                    .url(url)
                    .head()
                    .apply {
                        manager.normalizeRequestHeaders(headers).forEach { (name, value) ->
                            header(name, value)
                        }
                    }.build()
            val call = manager.client.newCall(request)
            val probe = manager.cancellableExecute(call)
            probe.use { resp ->
                if (!resp.isSuccessful) return@use -1L
                // A missing or non-numeric header, such as "12ab", yields -1, the same as a
                // non-2xx reply.
                resp.header("Content-Length")?.toLongOrNull() ?: -1L
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged as a failed
            // probe.
            throw e
        } catch (e: Exception) {
            Log.w("DownloadManager", "Size probe failed: ${e.message}")
            -1L
        }
}
