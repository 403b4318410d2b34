package com.zenmelix.app.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads and reads M3U / M3U8 (IPTV) playlists. */
object M3uParser {
    /** Playlists of big providers run to several MB; anything past this is refused. */
    private const val MAX_PLAYLIST_BYTES = 32 * 1024 * 1024

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    private val ATTR_RE = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

    /**
     * One form of a playlist URL for comparisons: scheme and host lowercased, the default port,
     * the fragment and a trailing "/" dropped. "HTTP://Example.com:80/list.m3u#x" and
     * "http://example.com/list.m3u" give the same key. Text that is no URL is only trimmed and
     * lowercased.
     */
    fun comparisonKey(url: String): String {
        val trimmed = url.trim()
        return runCatching {
            val u = URI(trimmed)
            val scheme = u.scheme?.lowercase(Locale.ROOT) ?: return@runCatching null
            val host = u.host?.lowercase(Locale.ROOT) ?: return@runCatching null
            val port = u.port.takeUnless { it == -1 || (scheme == "http" && it == 80) || (scheme == "https" && it == 443) }
            val path = (u.rawPath ?: "").trimEnd('/')
            buildString {
                append(scheme).append("://").append(host)
                if (port != null) append(':').append(port)
                append(path)
                u.rawQuery?.let { append('?').append(it) }
            }
        }.getOrNull() ?: trimmed.lowercase(Locale.ROOT)
    }

    /** Downloads [url] and parses it. Failures come back as a failed Result with a readable message. */
    suspend fun fetch(url: String): Result<List<M3uChannel>> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(url.trim()).header("User-Agent", "Plavio/0.14.12").get().build()
            val text = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("the server answered HTTP ${response.code}")
                val body = response.body ?: throw IOException("the server sent an empty answer")
                if (body.contentLength() > MAX_PLAYLIST_BYTES) throw IOException("the playlist is too large")
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                body.byteStream().use { input ->
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        if (out.size() + read > MAX_PLAYLIST_BYTES) throw IOException("the playlist is too large")
                        out.write(buf, 0, read)
                    }
                }
                out.toString(Charsets.UTF_8.name())
            }
            parse(text)
        }
    }

    /**
     * Reads a playlist. Each "#EXTINF" line names the channel (the text after the first comma
     * outside quotes, so a name may hold commas) and may carry tvg-logo and group-title; the next
     * non-comment line is its URL. "#EXTGRP" sets the group of the channel it stands with, before
     * or after its "#EXTINF". A URL without "#EXTINF" is named after itself. Text with neither
     * "#EXTM3U" nor "#EXTINF" is no playlist and throws.
     */
    fun parse(text: String): List<M3uChannel> {
        val lines = text.removePrefix("\uFEFF").lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        val isPlaylist = lines.any { it.startsWith("#EXTM3U", ignoreCase = true) || it.startsWith("#EXTINF", ignoreCase = true) }
        if (!isPlaylist) throw IllegalArgumentException("this isn't an M3U playlist")
        val out = ArrayList<M3uChannel>()
        var name: String? = null
        var logo: String? = null
        var group: String? = null
        for (line in lines) {
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val info = line.substringAfter(':', "")
                    val attrs = ATTR_RE.findAll(info).associate { it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2].trim() }
                    name = titleOf(info)?.takeIf { it.isNotBlank() } ?: attrs["tvg-name"]?.takeIf { it.isNotBlank() }
                    logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() }
                    // group-title wins over an "#EXTGRP" line given just before.
                    group = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: group
                }
                line.startsWith("#EXTGRP:", ignoreCase = true) ->
                    group = line.substringAfter(':').trim().takeIf { it.isNotEmpty() }
                line.startsWith("#") -> Unit
                else -> {
                    out += M3uChannel(name = name ?: line.substringAfterLast('/').ifBlank { line }, url = line, logo = logo, group = group)
                    name = null; logo = null; group = null
                }
            }
        }
        return out
    }

    /** The display title of an EXTINF payload: what follows the first comma outside quotes. */
    private fun titleOf(info: String): String? {
        var inQuotes = false
        info.forEachIndexed { i, c ->
            if (c == '"') inQuotes = !inQuotes else if (c == ',' && !inQuotes) return info.substring(i + 1).trim()
        }
        return null
    }
}
