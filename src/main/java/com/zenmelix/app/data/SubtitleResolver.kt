/*
 * Picks which subtitle track to auto-select, and downloads subtitle tracks into a versioned
 * on-disk cache, keeping only those whose content sniffs as WebVTT or SubRip.
 * autoPickSubtitleIndex ranks tracks with priorityOf and rankAutoPickCandidates, then maps the
 * winner back to its index. resolveSubtitleFiles fetches each track concurrently through
 * downloadTo and checks the first bytes with detectSubtitleMimeType. Cache names hash the URL
 * together with the sorted request headers, so one URL fetched with different headers is cached
 * separately.
 */
package com.zenmelix.app.data

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private const val SUB_CACHE_DIR = "plavio_subs"
/**
 * 4 MiB (4,194,304 bytes), enforced against both the declared body length and the bytes actually
 * copied.
 */
private const val MAX_SUB_BYTES = 4 * 1024 * 1024
private const val SNIFF_BYTES = 4096
/**
 * Every cache file name starts with this prefix, and resolveSubtitleFiles deletes files without
 * it, so changing it clears the old cache.
 */
private const val SUB_CACHE_VERSION = "v3"

/** Detect SDH / hearing-impaired tracks by common tokens in the URL. */
fun subtitleLooksSdh(sub: Subtitle): Boolean =
    Regex(
        """(?i)(?<![a-z0-9])(sdh|cc)(?![a-z0-9])|hearing[\s._-]*impaired|(?<=[._\-])hi(?=[._\-])""",
    ).containsMatchIn(sub.url)

/**
 * A plain substring test, so ".../Forced.srt" and ".../unforced.vtt" both match.
 */
fun subtitleLooksForced(sub: Subtitle): Boolean =
    sub.url.contains("forced", ignoreCase = true)

/** Order auto-pick candidates: language rank, then non-forced first, then SDH first when preferred. */
fun rankAutoPickCandidates(
    subs: List<Subtitle>,
    priorityOf: (Subtitle) -> Int,
    preferSdh: Boolean,
    forcedAutoShow: Boolean,
): List<Subtitle> =
    subs
        .filter { forcedAutoShow || !subtitleLooksForced(it) }
        .sortedWith(
            compareBy(
                priorityOf,
                { if (!subtitleLooksForced(it)) 0 else 1 },
                { if (preferSdh && !subtitleLooksSdh(it)) 1 else 0 },
            ),
        )

/** Index into [subs] for auto-picked track, or -1 when none should be selected. */
fun autoPickSubtitleIndex(
    subs: List<Subtitle>,
    languages: List<String>,
    defaultMode: Int,
    preferSdh: Boolean,
    forcedAutoShow: Boolean,
): Int {
    // An empty list or defaultMode 2 returns -1 before any ranking.
    if (subs.isEmpty() || defaultMode == 2) return -1

    // Null when forced tracks were filtered out and nothing remains.
    val ranked =
        rankAutoPickCandidates(
            subs,
            priorityOf = { sub -> languages.priorityOf(sub) },
            preferSdh = preferSdh,
            forcedAutoShow = forcedAutoShow,
        ).firstOrNull() ?: return -1

    // With language preferences set, a best track matching none of them (Int.MAX_VALUE) is only
    // selected in defaultMode 1; e.g. languages ["en"] and only a "fr" track gives -1 in mode 0
    // and the track's index in mode 1.
    if (languages.isNotEmpty() && languages.priorityOf(ranked) == Int.MAX_VALUE && defaultMode != 1) {
        return -1
    }

    // indexOf uses equality, so among equal entries the first one's index is returned.
    return subs.indexOf(ranked)
}

/**
 * Priority is the index of the first matching preference, e.g. ["de","en"] with an "en" track
 * gives 1; no match gives Int.MAX_VALUE so it sorts last, and an empty list gives 0 to every
 * track, leaving order to the other sort keys.
 */
private fun List<String>.priorityOf(sub: Subtitle): Int {
    if (isEmpty()) return 0
    var best = -1
    for ((i, pref) in withIndex()) {
        if (subtitleLangMatches(sub.lang, pref)) {
            best = i
            break
        }
    }
    return if (best >= 0) best else Int.MAX_VALUE
}

/**
 * Download subtitle URLs into a cache directory, reusing files keyed by a hash of URL and headers.
 * Only tracks whose content is recognized as WebVTT or SubRip are returned.
 */
suspend fun resolveSubtitleFiles(
    subs: List<Subtitle>,
    cacheDir: java.io.File,
    requestHeaders: Map<String, String> = emptyMap(),
    streamOriginUrl: String? = null,
    isTv: Boolean = false,
): List<ResolvedSubtitle> =
    withContext(Dispatchers.IO) {
        val dir = java.io.File(cacheDir, SUB_CACHE_DIR).apply { mkdirs() }
        // Drop legacy cache artifacts not written by this version (older names + stale versions).
        dir.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            // Only regular files are considered; subdirectories are left alone.
            if (!file.name.startsWith("${SUB_CACHE_VERSION}_")) {
                file.delete()
            }
        }
        // The same headers are sent on requests and folded into the cache key.
        val playbackHeaders = PlaybackHeaders.buildPlaybackHeaders(requestHeaders, isTv)
        val client =
            if (streamOriginUrl != null && streamOriginUrl.isNotBlank()) {
                // A non-blank origin reuses that origin's client; otherwise a fresh client with
                // 8-second timeouts that won't follow redirects between HTTP and HTTPS.
                PlaybackHttp.client(streamOriginUrl)
            } else {
                OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .followSslRedirects(false)
                    .build()
            }

        // One async per track on the IO dispatcher; awaitAll keeps input order and filterNotNull
        // drops failed tracks.
        subs
            .map { sub ->
                async {
                    try {
                        // The first 12 digest bytes become a 24-character hex key.
                        val key =
                            MessageDigest.getInstance("SHA-256")
                                .digest(
                                    buildString {
                                        append(sub.url)
                                        append("\n")
                                        append(playbackHeaders.entries.sortedBy { it.key }.joinToString("\n") { "${it.key}:${it.value}" })
                                    }.toByteArray(Charsets.UTF_8),
                                ).take(12)
                                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                        val out = java.io.File(dir, "${SUB_CACHE_VERSION}_sub_$key")

                        // A zero-length file counts as missing and is downloaded again.
                        if (!out.exists() || out.length() == 0L) {
                            downloadTo(sub.url, out, client, playbackHeaders)
                        }
                        if (!out.exists() || out.length() == 0L) return@async null

                        val content =
                            out.inputStream().use { stream ->
                                val buf = ByteArray(SNIFF_BYTES)
                                // A single read may return fewer than 4096 bytes; the sample is
                                // decoded with the platform default charset.
                                val n = stream.read(buf)
                                if (n <= 0) null else String(buf, 0, n).removePrefix("\uFEFF")
                            } ?: return@async null
                        // Unrecognized content is deleted so a later call downloads it again
                        // instead of reusing it.
                        val mime = detectSubtitleMimeType(content) ?: run {
                            out.delete()
                            return@async null
                        }

                        ResolvedSubtitle(sub = sub, file = out, mimeType = mime)
                    } catch (e: Exception) {
                        // Any failure, including the size limit, drops only this track.
                        null
                    }
                }
            }.awaitAll()
            .filterNotNull()
    }

/** Sniff subtitle body format (WebVTT or SubRip). Returns null when not recognized. */
fun detectSubtitleMimeType(content: String): String? {
    val trimmed = content.removePrefix("\uFEFF").trimStart()
    if (trimmed.startsWith("WEBVTT", ignoreCase = true)) {
        val afterTag = trimmed.getOrNull(6)
        // "WEBVTT" must end the text or be followed by whitespace, so "WEBVTT\n..." matches but
        // "WEBVTTX" does not.
        if (trimmed.length == 6 || afterTag == null || afterTag.isWhitespace() || afterTag == '\n' || afterTag == '\r') {
            return "text/vtt"
        }
    }

    // Matches either a timing line like "00:00:01,000 --> 00:00:02,000" or a cue number line
    // directly followed by one.
    val hasSrt =
        Regex("""(?m)^\s*\d{2}:\d{2}:\d{2}[,.]\d{3}\s+-->\s*\d{2}:\d{2}:\d{2}[,.]\d{3}""").containsMatchIn(trimmed) ||
            Regex("""(?m)^\s*\d+\s*\r?\n\s*\d{2}:\d{2}:\d{2}[,.]\d{3}\s+-->""").containsMatchIn(trimmed)
    if (hasSrt) return "application/x-subrip"

    return null
}

private fun downloadTo(
    url: String,
    dest: java.io.File,
    client: OkHttpClient,
    headers: Map<String, String>,
) {
    try {
        val request =
            Request.Builder()
                .url(url)
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .get()
                .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Subtitle HTTP ${response.code}")
            val body = response.body ?: throw IOException("Empty subtitle response")
            // An unknown length (-1) passes here and is caught by the running count below.
            if (body.contentLength() > MAX_SUB_BYTES) throw IOException("Subtitle exceeds size limit")
            body.byteStream().use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // The check runs before writing, so no chunk past the limit reaches the
                        // file.
                        if (total > MAX_SUB_BYTES) throw IOException("Subtitle exceeds size limit")
                        output.write(buf, 0, n)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Removes any partial file so a truncated download is never reused from the cache, then
        // rethrows to the caller's catch.
        dest.delete()
        throw e
    }
}
