/*
 * Resolves a torrent info hash to a direct-play URL through the AllDebrid HTTP API.
 * resolveCachedDetailed uploads a magnet, polls its status at fixed intervals, and deletes the
 * magnet if it never becomes ready. Once it is ready, it fetches the file tree, flattens it, and
 * lets DebridFileSelection pick one file. Pure parsers in the companion turn response JSON into
 * values or throw AllDebridException, and the suspend wrappers run the blocking postForm on
 * Dispatchers.IO. The top-level resolver converts every failure except cancellation into a
 * DebridResolveResult.
 */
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
 * Minimal AllDebrid v4/v4.1 client: upload a magnet link, poll until ready and extract the cached
 * direct-play URL, deleting magnets that never become ready. Results are reported as [DebridResolveResult].
 *
 * AllDebrid returns magnet files as a nested tree; [AdFile] flattens it while keeping each
 * file's index for the shared [DebridFileSelection] matching.
 */
class AllDebridApi(private val apiKey: String) {

    /**
     * A single client per instance is reused for every request; callTimeout caps the whole call at
     * 60 s, including the 30 s read window.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Sent as the User-Agent header on every request built by postForm.
     */
    private val userAgent = "Plavio/0.14.12"

    /**
     * id is the magnet id used by the status, files and delete calls; ready = true lets
     * resolveCachedDetailed skip polling entirely.
     */
    data class UploadEntry(val id: Long, val ready: Boolean)

    /** A torrent file flattened out of the AllDebrid file tree. */
    data class AdFile(
        val name: String, // "Show/S01E01.mkv" (folder path + file name)
        val size: Long,
        val link: String, // AllDebrid file URL
        val sourceIndex: Int// order in the flattened list
    )

    // -- pure parsers ---------------------------------------------------------------------

    companion object {
        /**
         * Upload, files and delete go to the v4 base; only the status call uses v4.1.
         */
        private const val BASE_V4 = "https://api.alldebrid.com/v4"
        private const val BASE_V41 = "https://api.alldebrid.com/v4.1"
        /**
         * Polling stops as ready only on a statusCode equal to 4; any code of 5 or more stops it
         * as an error, and lower codes keep it polling.
         */
        const val STATUS_READY = 4
        const val STATUS_ERROR_MIN = 5
        /**
         * With no answer, polling spends at most 10 × 3000 ms = 30 s in delays, plus request time,
         * before giving up.
         */
        private const val MAX_POLLS = 10
        private const val POLL_DELAY_MS = 3000L

        /** True if the AllDebrid error code indicates an invalid/expired credential. */
        internal fun isAuthErrorCode(code: String): Boolean = code.startsWith("AUTH_")

        /**
         * Only the first magnets entry is read, since uploadMagnet sends exactly one magnet.
         */
        internal fun parseUploadEntry(json: JSONObject): UploadEntry {
            val data = requireSuccessData(json)
            val magnets = data.optJSONArray("magnets")
                ?: throw AllDebridException("AllDebrid upload: missing magnets array")
            val first = magnets.optJSONObject(0)
                ?: throw AllDebridException("AllDebrid upload: empty magnets array")
            first.optJSONObject("error")?.let { e ->
                val code = e.optString("code")
                throw AllDebridException(
                    e.optString("message").ifBlank { "AllDebrid upload failed ($code)" },
                    isAuthError = isAuthErrorCode(code)
                )
            }
            // The -1 default makes a missing id fail the check below; an id of 0 is accepted.
            val id = first.optLong("id", -1L)
            if (id < 0L) throw AllDebridException("AllDebrid upload: missing magnet id")
            return UploadEntry(id = id, ready = first.optBoolean("ready", false))
        }

        /**
         * Entries without an id fall back to -2, which never equals a real id. A matched entry
         * lacking statusCode returns -1, which is below both thresholds, so the caller keeps
         * polling.
         */
        internal fun parseStatusCode(json: JSONObject, magnetId: Long): Int {
            val data = requireSuccessData(json)
            val magnets = data.optJSONArray("magnets")
                ?: throw AllDebridException("AllDebrid status: missing magnets array")
            for (i in 0 until magnets.length()) {
                val m = magnets.optJSONObject(i) ?: continue
                if (m.optLong("id", -2L) == magnetId) return m.optInt("statusCode", -1)
            }
            throw AllDebridException("AllDebrid status: magnet $magnetId not reported")
        }

        internal fun parseFiles(json: JSONObject, magnetId: Long): List<AdFile> {
            val data = requireSuccessData(json)
            val magnets = data.optJSONArray("magnets")
                ?: throw AllDebridException("AllDebrid files: missing magnets array")
            for (i in 0 until magnets.length()) {
                val m = magnets.optJSONObject(i) ?: continue
                // The id is compared as a string, so a numeric 123 and a string "123" in the
                // response both match magnetId 123.
                if (m.optString("id") != magnetId.toString()) continue
                m.optJSONObject("error")?.let { e ->
                    throw AllDebridException(
                        e.optString("message").ifBlank { "AllDebrid files failed" },
                        isAuthError = isAuthErrorCode(e.optString("code"))
                    )
                }
                val files = m.optJSONArray("files")
                    ?: throw AllDebridException("AllDebrid files: missing files array")
                val out = mutableListOf<AdFile>()
                // Traversal is depth-first and keeps response order, so file indices follow the
                // tree as listed.
                flatten(files, prefix = "", out)
                return out
            }
            throw AllDebridException("AllDebrid files: magnet $magnetId not reported")
        }

        /** Walks the tree: `e` = folder children, `l` = file URL, `n` = name, `s` = size. */
        private fun flatten(nodes: JSONArray, prefix: String, out: MutableList<AdFile>) {
            for (i in 0 until nodes.length()) {
                val node = nodes.optJSONObject(i) ?: continue
                val name = node.optString("n")
                val children = node.optJSONArray("e")
                if (children != null) {
                    // Folder names build up the path prefix: folder "Show" containing "S01E01.mkv"
                    // yields "Show/S01E01.mkv", and deeper folders keep appending "name/".
                    flatten(children, prefix = "$prefix$name/", out)
                } else {
                    // Nodes without a link are skipped before anything is added, so they never use
                    // up an index.
                    val link = node.optString("l").takeIf { it.isNotBlank() } ?: continue
                    // sourceIndex is out.size at insertion, so it always equals the file's
                    // position in the flattened list (0, 1, 2, …).
                    out += AdFile(
                        name = prefix + name,
                        size = node.optLong("s", 0L),
                        link = link,
                        sourceIndex = out.size
                    )
                }
            }
        }

        /**
         * Any status other than "success" throws. The message comes from the error object if it is
         * non-blank. A missing error object gives an empty code, so it is never flagged as an auth
         * error.
         */
        private fun requireSuccessData(json: JSONObject): JSONObject {
            if (json.optString("status") != "success") {
                val err = json.optJSONObject("error")
                val code = err?.optString("code").orEmpty()
                val message = err?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "AllDebrid request failed"
                throw AllDebridException(message, isAuthError = isAuthErrorCode(code))
            }
            return json.optJSONObject("data")
                ?: throw AllDebridException("AllDebrid response: missing data")
        }
    }

    // -- network --------------------------------------------------------------------------

    private fun postForm(base: String, path: String, form: FormBody): JSONObject {
        val req = Request.Builder()
            .url(base + path)
            .header("Authorization", "Bearer $apiKey")
            .header("User-Agent", userAgent)
            .post(form)
            .build()
        // use closes the response. A body that is not JSON, or JSON without "status", becomes an
        // exception that carries the HTTP code, with 401/403 flagged as auth. Otherwise the JSON
        // is returned whatever the HTTP code, so requireSuccessData reports the API's own error.
        client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                null
            }
            if (json == null || !json.has("status")) {
                throw AllDebridException(
                    "AllDebrid request failed (HTTP ${r.code})",
                    isAuthError = r.code == 401 || r.code == 403
                )
            }
            return json
        }
    }

    /**
     * Each wrapper moves to Dispatchers.IO because postForm blocks on execute().
     */
    suspend fun uploadMagnet(magnet: String): UploadEntry = withContext(Dispatchers.IO) {
        parseUploadEntry(postForm(BASE_V4, "/magnet/upload", FormBody.Builder().add("magnets[]", magnet).build()))
    }

    suspend fun magnetStatusCode(magnetId: Long): Int = withContext(Dispatchers.IO) {
        parseStatusCode(postForm(BASE_V41, "/magnet/status", FormBody.Builder().add("id", magnetId.toString()).build()), magnetId)
    }

    suspend fun magnetFiles(magnetId: Long): List<AdFile> = withContext(Dispatchers.IO) {
        parseFiles(postForm(BASE_V4, "/magnet/files", FormBody.Builder().add("id[]", magnetId.toString()).build()), magnetId)
    }

    /**
     * Every failure is swallowed, so cleanup after a timeout or terminal status never replaces the
     * result the resolver returns.
     */
    suspend fun deleteMagnet(magnetId: Long) {
        withContext(Dispatchers.IO) {
            runCatching {
                postForm(BASE_V4, "/magnet/delete", FormBody.Builder().add("id", magnetId.toString()).build())
            }
        }
    }

    /**
     * Checks whether [infoHash] is cached on AllDebrid and, if so, returns the direct-play URL
     * for the matching file. Uploads the magnet, polls its status, and deletes it again if it
     * never becomes ready.
     */
    suspend fun resolveCachedDetailed(
        infoHash: String,
        fileIdx: Int? = null,
        filePath: String? = null
    ): DebridResolveResult = withContext(Dispatchers.IO) {
        try {
            val upload = uploadMagnet("magnet:?xt=urn:btih:$infoHash")
            var magnetId = upload.id
            var ready = upload.ready
            var terminalError: String? = null

            if (!ready) {
                // The delay comes before each poll. Example: statuses 1, 1, 4 mark the magnet
                // ready on the third poll, after about 9 s.
                for (attempt in 0 until MAX_POLLS) {
                    delay(POLL_DELAY_MS)
                    val code = magnetStatusCode(magnetId)
                    when {
                        code == STATUS_READY -> {
                            ready = true
                            break
                        }
                        code >= STATUS_ERROR_MIN -> {
                            terminalError = "AllDebrid magnet failed (statusCode $code)"
                            break
                        }
                    }
                }
                // The magnet is deleted whether polling timed out or hit an error code. A terminal
                // code becomes Error, while a plain timeout is reported as NotCached.
                if (!ready) {
                    deleteMagnet(magnetId)
                    return@withContext terminalError?.let { DebridResolveResult.Error(it) }
                        ?: DebridResolveResult.NotCached
                }
            }

            // This is reached either when the upload already reported ready or when a poll
            // returned STATUS_READY.
            val files = magnetFiles(magnetId)
            val entries = files.map {
                DebridFileSelection.FileEntry(name = it.name, size = it.size, sourceIndex = it.sourceIndex)
            }
            // A null selection means no file matched; noFileMessage picks the wording based on
            // whether a specific file was requested.
            val chosen = DebridFileSelection.select(entries, fileIdx, filePath)
                ?: return@withContext DebridResolveResult.Error(noFileMessage(fileIdx, filePath))
            // FileEntry carries no link, so the chosen entry is mapped back to its AdFile through
            // the shared sourceIndex.
            val url = files.first { it.sourceIndex == chosen.sourceIndex }.link

            DebridResolveResult.Resolved(url)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being turned into a result.
            throw e
        } catch (e: AllDebridException) {
            DebridResolveResult.Error(e.message ?: "Unknown AllDebrid error", isAuthError = e.isAuthError)
        } catch (e: Exception) {
            // Anything else, such as I/O failures or timeouts from OkHttp, becomes a non-auth
            // Error prefixed "Network error".
            DebridResolveResult.Error("Network error: ${e.message}")
        }
    }

    /**
     * A blank filePath with a null fileIdx counts as no specific request, giving the "No playable
     * files" message.
     */
    private fun noFileMessage(fileIdx: Int?, filePath: String?): String =
        if (fileIdx != null || !filePath.isNullOrBlank()) {
            "Requested torrent file was not found"
        } else {
            "No playable files found in torrent"
        }
}
