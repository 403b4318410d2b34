/*
 * Works out the media type of an HTTP playback source as a media3 MIME string, or null when it
 * can't tell. It first sends a HEAD request and trusts only a recognized Content-Type. Next it
 * sends a GET for the first 4096 bytes and checks the header, then the body prefix. If the server
 * rejects that range and nothing is recognized, it repeats the GET without Range. Every request is
 * a blocking execute call, and any exception yields null.
 */
package com.zenmelix.app.data

import androidx.media3.common.MimeTypes
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Identifies the content type of an HTTP playback source from its Content-Type header
 *  or, failing that, from its first bytes. */
internal object PlaybackContentProbe {
    fun probe(url: String, headers: Map<String, String>): String? {
        val client: OkHttpClient
        val base: Request.Builder
        try {
            client = PlaybackHttp.client(url).newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()
            base = Request.Builder().url(url)
            PlaybackHeaders.buildPlaybackHeaders(headers, false).forEach { (name, value) ->
                base.header(name, value)
            }
        } catch (_: Exception) {
            // A bad URL or header setup gives null before any request is sent.
            return null
        }
        val fromHead = try {
            client.newCall(base.head().build()).execute().use { response ->
                if (response.isSuccessful) recognizedMime(response.header("Content-Type")) else null
            }
        } catch (_: Exception) {
            null
        }
        if (fromHead != null) return fromHead
        return try {
            // Servers that reject the Range request are retried once without it.
            val (allowRangeFallback, ranged) = client.newCall(
                base.get().header("Range", "bytes=0-4095").build()
            ).execute().use { (it.code in setOf(400, 405, 416)) to inspect(it) }
            if (ranged != null) return ranged
            if (!allowRangeFallback) return null
            // The shared builder still carries the Range header set above, so it must be removed
            // explicitly here.
            client.newCall(base.get().removeHeader("Range").build()).execute().use(::inspect)
        } catch (_: Exception) {
            null
        }
    }

    private fun inspect(response: Response): String? {
        if (!response.isSuccessful) return null
        recognizedMime(response.header("Content-Type"))?.let { return it }
        val prefix = response.peekBody(4096L).string()
            .removePrefix("\uFEFF").trimStart()
        return when {
            prefix.startsWith("#EXTM3U") -> MimeTypes.APPLICATION_M3U8
            MPD_PREFIX.containsMatchIn(prefix) -> MimeTypes.APPLICATION_MPD
            else -> null
        }
    }

    /**
     * For example, "Application/X-MpegURL; charset=utf-8" becomes "application/x-mpegurl" and maps
     * to M3U8.
     */
    internal fun recognizedMime(value: String?): String? =
        value?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)?.let {
            when (it) {
                "application/x-mpegurl", "application/vnd.apple.mpegurl", "audio/mpegurl",
                "audio/x-mpegurl" -> MimeTypes.APPLICATION_M3U8
            "application/dash+xml" -> MimeTypes.APPLICATION_MPD
            "video/mp4", "application/mp4" -> MimeTypes.VIDEO_MP4
                "video/x-matroska" -> MimeTypes.VIDEO_MATROSKA
                "video/webm" -> MimeTypes.VIDEO_WEBM
                else -> null
            }
        }

    /**
     * Matches an MPD root tag, optionally preceded by an XML declaration; "<MPDX" does not match.
     */
    private val MPD_PREFIX = Regex("^(?:<\\?xml[^>]*>\\s*)?<MPD(?:\\s|>)")
}
