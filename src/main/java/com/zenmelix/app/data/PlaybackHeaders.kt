/*
 * Cleans header maps supplied for playback and guesses a stream's MIME type from its URL.
 * buildPlaybackHeaders validates entries, removes case-insensitive duplicates and fills in a
 * User-Agent, and externalPlayerHeaders narrows its result to three headers. isSensitiveHeader and
 * inferMimeType each work only on their own input.
 */
package com.zenmelix.app.data

import java.net.URLDecoder
import kotlin.text.Regex
import kotlin.text.RegexOption

object PlaybackHeaders {
    const val DEFAULT_MOBILE_UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    const val DEFAULT_TV_UA = "Mozilla/5.0 (Linux; Android 13; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    /**
     * The extension must stand alone or be bounded by a separator, so "video.m3u8?x=1" matches but
     * "m3u8x" does not.
     */
    private val M3U8_PATTERN = Regex("(^|[=/_.?&%-])m3u8($|[=/_.?&%-])", RegexOption.IGNORE_CASE)
    private val MPD_PATTERN = Regex("(^|[=/_.?&%-])mpd($|[=/_.?&%-])", RegexOption.IGNORE_CASE)

    fun buildPlaybackHeaders(addonHeaders: Map<String, String>, isTv: Boolean): Map<String, String> {
        val forbidden = setOf("range", "connection", "host", "content-length", "transfer-encoding", "upgrade")
        // Entries are keyed by lowercase name, so a later "user-agent" replaces an earlier
        // "User-Agent" value while keeping its first position in the linked map.
        val headers = linkedMapOf<String, Pair<String, String>>()
        addonHeaders.forEach { (name, value) ->
            val headerName = name.trim()
            val headerValue = value.trim()
            // Invalid entries are skipped silently: empty or over-long names or values, names
            // outside the token characters, and values containing CR, LF or NUL.
            if (headerName.isEmpty() || headerName.length > 128 || headerValue.isEmpty() || headerValue.length > 8_192 ||
                !headerName.matches(Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) || headerValue.any { it == '\r' || it == '\n' || it == 0.toChar() }
            ) return@forEach
            val key = headerName.lowercase()
            if (key !in forbidden) headers[key] = canonicalHeaderName(headerName) to headerValue
        }
        // A valid caller-supplied User-Agent always wins; otherwise isTv picks the default.
        if ("user-agent" !in headers) {
            headers["user-agent"] = "User-Agent" to if (isTv) DEFAULT_TV_UA else DEFAULT_MOBILE_UA
        }
        // Output keys are canonical for the six known headers and keep the caller's trimmed
        // spelling otherwise.
        return headers.values.associate { it.first to it.second }
    }

    fun isSensitiveHeader(name: String): Boolean {
        // Underscores count as hyphens, so "X_Api_Key" becomes "x-api-key" and matches "api-key"
        // by substring.
        val normalized = name.lowercase().replace("_", "-")
        return normalized in setOf(
            "authorization", "proxy-authorization", "cookie", "set-cookie", "referer", "origin"
        ) || listOf("token", "secret", "api-key", "apikey", "auth").any(normalized::contains)
    }

    fun externalPlayerHeaders(addonHeaders: Map<String, String>, isTv: Boolean = false): Map<String, String> =
        buildPlaybackHeaders(addonHeaders, isTv).filter { it.key.lowercase() in setOf("user-agent", "accept", "accept-language") }

    private fun canonicalHeaderName(name: String): String = when (name.lowercase()) {
        "user-agent" -> "User-Agent"
        "accept" -> "Accept"
        "authorization" -> "Authorization"
        "cookie" -> "Cookie"
        "referer" -> "Referer"
        "origin" -> "Origin"
        else -> name
    }

    fun inferMimeType(url: String): String? {
        // Malformed percent escapes make decoding throw; the raw URL is then matched alone.
        val decoded = try {
            URLDecoder.decode(url, "UTF-8")
        } catch (e: IllegalArgumentException) {
            url
        }
        return when {
            // Both forms are tested, so "%2Em3u8" matches only after decoding to ".m3u8". HLS is
            // checked first, so a URL matching both patterns returns the HLS type.
            M3U8_PATTERN.containsMatchIn(url) || M3U8_PATTERN.containsMatchIn(decoded) -> "application/x-mpegURL"
            MPD_PATTERN.containsMatchIn(url) || MPD_PATTERN.containsMatchIn(decoded) -> "application/dash+xml"
            else -> null
        }
    }
}
