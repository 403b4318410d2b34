package com.zenmelix.app.data.debrid

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal Real-Debrid REST client for the "cached torrent -> direct
 * HTTP link" path.
 *
 * Endpoints used:
 *  - GET  /torrents/instantAvailability/{hash}   — is it cached?
 *  - POST /torrents/addMagnet                    — add it to the account
 *  - POST /torrents/selectFiles/{id}             — choose which file(s) to fetch
 *  - GET  /torrents/info/{id}                    — poll until status=downloaded
 *  - POST /unrestrict/link                       — trade a hoster link for a
 *                                                   direct HTTP download URL
 *
 * The individual calls throw on HTTP/network failure; [resolveCachedToHttp]
 * catches those and returns null instead.
 */
class RealDebridApi(private val apiKey: String) {

    private val userAgent = "Plavio/0.14.12"

    private val client = OkHttpClient.Builder()
        .callTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun auth(req: Request.Builder): Request.Builder =
        req.header("Authorization", "Bearer $apiKey")
            .header("User-Agent", userAgent)

    private fun get(path: String): String {
        val req = auth(Request.Builder().url("$BASE$path")).get().build()
        client.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw RealDebridException(
                "Real-Debrid request failed (HTTP ${r.code}): ${body.take(200)}"
            )
            return body
        }
    }

    private fun postForm(path: String, form: FormBody): String {
        val req = auth(Request.Builder().url("$BASE$path")).post(form).build()
        client.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw RealDebridException(
                "Real-Debrid request failed (HTTP ${r.code}): ${body.take(200)}"
            )
            return body
        }
    }

    // --- cache state ---------------------------------------------------------

    /**
     * Batch-check which info hashes are already in Real-Debrid's cache.
     * Hashes of a chunk whose request fails are left out of the result.
     */
    suspend fun checkCached(hashes: List<String>): Map<String, Boolean> = withContext(Dispatchers.IO) {
        if (hashes.isEmpty()) return@withContext emptyMap()
        val out = LinkedHashMap<String, Boolean>()
        // Query in chunks of 50 hashes.
        hashes.chunked(50).forEach { chunk ->
            runCatching {
                val path = "/torrents/instantAvailability/" +
                    chunk.joinToString("/") { it.lowercase() }
                val json = JSONObject(get(path))
                chunk.forEach { hash ->
                    val entry: JSONArray? = json.optJSONArray(hash.lowercase())
                    out[hash] = entry != null && entry.length() > 0
                }
            }
        }
        out
    }

    /** Convenience for the common single-hash case. */
    suspend fun isCached(infoHash: String): Boolean =
        checkCached(listOf(infoHash))[infoHash] == true

    // --- resolve a cached magnet to a direct link ---------------------------

    /**
     * Add a magnet to the user's Real-Debrid account. Returns the new torrent id.
     */
    suspend fun addMagnet(magnet: String): String = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("magnet", magnet).build()
        val json = JSONObject(postForm("/torrents/addMagnet", form))
        json.optString("").ifBlank {
            throw RealDebridException("addMagnet: missing id (${json.optString("error", "unknown")})")
        }
    }

    data class RdFile(val id: Long, val path: String, val bytes: Long, val selected: Boolean = false)

    data class TorrentStatus(
        val id: String,
        val status: String,
        val files: List<RdFile>,
        val links: List<String>
    )

    /**
     * Get torrent info: status, the file list, and the hoster links of the
     * *selected* files. links[] is taken to be in the same order as the selected
     * files, so callers map a chosen file to its link through
     * [linkForRequestedFile] rather than a positional index.
     */
    suspend fun getTorrentInfo(torrentId: String): TorrentStatus = withContext(Dispatchers.IO) {
        val json = JSONObject(get("/torrents/info/$torrentId"))
        val files = json.optJSONArray("files")?.let { arr ->
            buildList {
                for (i in 0 until arr.length()) {
                    val f = arr.optJSONObject(i) ?: continue
                    add(
                        RdFile(
                            id = f.optLong("", -1L),
                            path = f.optString("path", ""),
                            bytes = f.optLong("bytes", 0L),
                            selected = f.optInt("selected", 0) == 1
                        )
                    )
                }
            }
        } ?: emptyList()
        val links = json.optJSONArray("links")?.let { arr ->
            buildList { for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(::add) }
        } ?: emptyList()
        TorrentStatus(torrentId, json.optString("status", ""), files, links)
    }

    /**
     * Select which files of the torrent to download; [fileIds] is sent as the
     * "files" form field.
     */
    suspend fun selectFiles(torrentId: String, fileIds: String): Unit = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("files", fileIds).build()
        postForm("/torrents/selectFiles/$torrentId", form)
    }

    /**
     * Poll until the torrent reports status=downloaded, then return that status.
     * Throws if it reports error/virus/magnet_error, or times out.
     */
    suspend fun waitForDownload(torrentId: String): TorrentStatus = withContext(Dispatchers.IO) {
        var attempts = 0
        var last: TorrentStatus? = null
        while (attempts < MAX_POLLS) {
            val info = getTorrentInfo(torrentId)
            last = info
            when (info.status) {
                "downloaded" -> return@withContext info
                "error", "virus", "magnet_error" -> throw RealDebridException(
                    "Torrent failed (status=${info.status})"
                )
            }
            delay(POLL_DELAY_MS)
            attempts++
        }
        throw RealDebridException(
            "Timed out waiting for torrent $torrentId (last status=${last?.status})"
        )
    }

    /**
     * Ask Real-Debrid to unrestrict a single hoster link into a direct
     * download URL.
     */
    suspend fun unrestrictLink(link: String): String = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("link", link).build()
        val json = JSONObject(postForm("/unrestrict/link", form))
        val download = json.optString("download")
        if (download.isBlank()) {
            throw RealDebridException("unrestrict/link: missing download URL (${json.optString("error", "unknown")})")
        }
        download
    }

    // --- end-to-end convenience ---------------------------------------------

    /**
     * Full resolve chain: instant-availability -> addMagnet -> selectFiles ->
     * waitForDownload -> unrestrictLink. Returns a direct HTTP URL for the
     * requested file of the cached *infoHash*, or null if it isn't instantly
     * available, the requested file can't be matched (see [selectRequestedFile]),
     * or any step fails.
     */
    suspend fun resolveCachedToHttp(
        infoHash: String,
        fileIdx: Int? = null,
        filePath: String? = null
    ): String? = withContext(Dispatchers.IO) {
        try {
            if (!isCached(infoHash)) return@withContext null
            val torrentId = addMagnet("" + infoHash)
            var info = getTorrentInfo(torrentId)

            if (info.status == "waiting_files_selection") {
                val target = selectRequestedFile(info.files, fileIdx, filePath) ?: return@withContext null
                selectFiles(torrentId, target.id.toString())
                info = waitForDownload(torrentId)
            } else if (info.status != "downloaded") {
                info = waitForDownload(torrentId)
            }

            val target = selectRequestedFile(info.files, fileIdx, filePath) ?: return@withContext null
            val link = linkForRequestedFile(info, target) ?: return@withContext null
            unrestrictLink(link)
        } catch (ce: CancellationException) {
            throw ce // never swallow coroutine cancellation
        } catch (_: Throwable) {
            null // any other failure resolves to null
        }
    }

    private fun isVideo(name: String): Boolean =
        VIDEO_EXTS.contains(name.substringAfterLast('.', "").lowercase())

    /**
     * Picks the file to play. Without a requested index or path, the largest video
     * (or the largest file if there is no video) is used. Otherwise every given
     * selector must match, and both must point at the same file.
     */
    internal fun selectRequestedFile(
        files: List<RdFile>,
        fileIdx: Int?,
        filePath: String?
    ): RdFile? {
        if (fileIdx == null && filePath.isNullOrBlank()) {
            // No user selection — fall back to the largest video.
            return files.filter { isVideo(it.path) }.maxByOrNull { it.bytes }
                ?: files.maxByOrNull { it.bytes }
        }
        val byIndex = fileIdx?.let(files::getOrNull)
        val byPath = filePath
            ?.replace('\\', '/')
            ?.trim(*charArrayOf())
            ?.let { requested -> files.firstOrNull { it.path.replace('\\', '/').trim(*charArrayOf()).equals(requested, ignoreCase = true) } }
        if (fileIdx != null && byIndex == null) return null
        if (filePath != null && byPath == null) return null
        if (byIndex != null && byPath != null && byIndex != byPath) return null
        return listOfNotNull(byIndex, byPath).firstOrNull()
    }

    internal fun linkForRequestedFile(status: TorrentStatus, requested: RdFile): String? {
        val selected = status.files.filter { it.selected }
        if (selected.size != status.links.size) return null
        val index = selected.indexOfFirst { it.id == requested.id }
        return status.links.getOrNull(index)
    }

    companion object {
        private const val BASE = "https://api.real-debrid.com/rest/1.0"
        private const val POLL_DELAY_MS = 3_000L
        private const val MAX_POLLS = 40

        // File extensions treated as playable video.
        private val VIDEO_EXTS = setOf("", "", "", "", "", "", "")
    }
}
