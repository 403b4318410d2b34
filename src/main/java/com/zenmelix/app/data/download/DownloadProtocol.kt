/*
 * Classifies download responses and checks whether a byte-range resume is still valid.
 * Content-Range replies are checked against the requested offset, and old and new validators are
 * compared to spot a changed file. It also picks an If-Range value and tests URLs, content types
 * or leading bytes for streaming manifests and other non-file payloads. The object keeps no state.
 */
package com.zenmelix.app.data.download

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object DownloadProtocol {
    data class ContentRange(val start: Long, val endInclusive: Long, val total: Long?)

    private val RANGE = Regex("^bytes (\\d+)-(\\d+)/(\\d+|\\*)$", RegexOption.IGNORE_CASE)

    // parseContentRange strictly matches a byte-unit content-range header value.
    // The reported start must exactly match the requested start; an unknown total is `*`.
    fun parseContentRange(value: String?, requestedStart: Long): ContentRange? {
        /**
         * A negative offset can never match, so it fails before parsing.
         */
        if (requestedStart < 0) return null
        val match = RANGE.matchEntire(value?.trim() ?: return null) ?: return null
        val start = match.groupValues[1].toLongOrNull() ?: return null
        val end = match.groupValues[2].toLongOrNull() ?: return null
        /**
         * A total too large for a Long also becomes null, the same as `*`.
         */
        val total = match.groupValues[3].takeIf { it != "*" }?.toLongOrNull()
        /**
         * For example, "bytes 100-199/1000" with requestedStart 100 gives (100, 199, 1000);
         * excluding Long.MAX_VALUE keeps endInclusive + 1 within range.
         */
        if (start != requestedStart || end == Long.MAX_VALUE || end < start) return null
        /**
         * A known total must exceed the last byte index, so "bytes 0-99/99" is rejected.
         */
        if (total != null && total <= end) return null
        return ContentRange(start, end, total)
    }

    fun isAdaptive(url: String, contentType: String? = null): Boolean {
        val path = url.lowercase()
        // Parameters such as "; charset=utf-8" are dropped before the media type is compared.
        val mime = contentType.orEmpty().substringBefore(';').trim().lowercase()
        return path.contains(".m3u8") || path.contains(".mpd") || mime in setOf(
            "application/vnd.apple.mpegurl",
            "application/x-mpegurl",
            "audio/mpegurl",
            "audio/x-mpegurl",
            "application/dash+xml",
        )
    }

    fun isHls(url: String): Boolean = url.lowercase().contains(".m3u8")

    fun isDash(url: String): Boolean = url.lowercase().contains(".mpd")

    // Checks the percent-decoded URL, falling back to the raw one if decoding fails.
    fun isAdaptiveRaw(rawUrl: String): Boolean =
        isAdaptive(runCatching { URLDecoder.decode(rawUrl, StandardCharsets.UTF_8.name()) }.getOrDefault(rawUrl))

    fun isUnsupportedPayload(prefix: ByteArray): Boolean {
        val text = prefix
            .toString(Charsets.UTF_8)
            .trimStart('\uFEFF', ' ', '\t', '\r', '\n')
            .lowercase()
        // && binds tighter than ||, so an XML prolog counts only when an <mpd tag also appears in
        // the prefix.
        return text.startsWith("#extm3u") || text.startsWith("<mpd") ||
            text.startsWith("<?xml") && text.contains("<mpd") ||
            text.startsWith("<!doctype html") || text.startsWith("<html") ||
            text.startsWith("{\"") || text.startsWith("[{")
    }

    /**
     * True only when both values of a pair exist and differ; a missing value never counts as a
     * change.
     */
    fun changedValidator(
        oldEtag: String?,
        oldLastModified: String?,
        newEtag: String?,
        newLastModified: String?,
    ): Boolean =
        (oldEtag != null && newEtag != null && oldEtag != newEtag) ||
            (oldLastModified != null && newLastModified != null && oldLastModified != newLastModified)

    // A weak entity-tag is not used for If-Range; Last-Modified is used instead.
    fun ifRange(etag: String?, lastModified: String?): String? =
        (etag?.takeIf { !it.startsWith("W/", ignoreCase = true)} ?: lastModified)

    /**
     * Comparing before subtracting keeps the difference non-negative; with 100 available and a
     * 60-byte payload, a reserve of 40 fits and 41 does not.
     */
    fun fitsWithReserve(availableBytes: Long, payloadBytes: Long, reserveBytes: Long): Boolean =
        availableBytes >= 0 && payloadBytes >= 0 && reserveBytes >= 0 &&
            payloadBytes <= availableBytes && reserveBytes <= availableBytes - payloadBytes
}
