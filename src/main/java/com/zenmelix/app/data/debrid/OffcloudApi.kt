/*
 * Turns a torrent info hash into a direct Offcloud download link. resolveCachedDetailed runs the
 * steps in order: cache check, adding a cloud download, polling its status, listing its files,
 * then choosing one through DebridFileSelection. Every request goes through the blocking post
 * helper, and the public suspend calls run it on the IO dispatcher. The form-based calls parse
 * JSON through postForm, and the companion's pure parsers check for a non-blank "error" field
 * before reading anything.
 */
package com.zenmelix.app.data.debrid

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class OffcloudApi(private val apiKey: String) {

    /**
     * sourceIndex is the file's position in the explore response's files array and is how a
     * selected entry is mapped back to its url. url is null when the response gave a blank one.
     */
    data class OcFile(
        val name: String,
        val size: Long,
        val url: String?,
        val sourceIndex: Int
    )

    private val userAgent = "Plavio/0.14.12"

    /**
     * callTimeout caps each whole request at 60 s, on top of the separate 15 s connect and 30 s
     * read limits.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(60L, TimeUnit.SECONDS)
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .build()

    /**
     * Blocking call that only the IO-dispatched suspend methods use. The path must start with "/":
     * for example, "/cloud/status" becomes the segments api/cloud/status, with apikey added as a
     * query parameter.
     */
    private fun post(path: String, body: RequestBody): String {
        val url = HttpUrl.Builder().scheme("https").host(HOST)
            .addPathSegments("api$path").addQueryParameter("apikey", apiKey).build()
        val req = Request.Builder().url(url)
            .header("User-Agent", userAgent)
            .post(body).build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // A failed response that still carries a body is returned so its JSON error can be parsed.
            if (!resp.isSuccessful && raw.isBlank()) {
                // Only an empty error response reaches here, and only HTTP 401 or 403 is flagged
                // as an auth error.
                throw OffcloudException(
                    "Offcloud request failed (HTTP ${resp.code})",
                    resp.code == 401 || resp.code == 403
                )
            }
            return raw
        }
    }

    private fun postForm(path: String, form: FormBody): JSONObject {
        val raw = post(path, form)
        // Any body that is not a JSON object lands here, including a non-JSON error body that post
        // passed through.
        return try { JSONObject(raw) } catch (e: Exception) {
            throw OffcloudException("Offcloud returned an unreadable response")
        }
    }

    /**
     * Unlike the other calls, this sends a JSON body {"urls":[magnet]}. The raw string is kept
     * rather than parsed as an object because the response may be a top-level array.
     */
    suspend fun checkCached(magnet: String): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().put("urls", JSONArray().put(magnet)).toString()
            .toRequestBody(JSON)
        parseCacheBody(post("/cache", body), magnet)
    }

    suspend fun addCloudDownload(magnet: String): String = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("url", magnet).build()
        parseCloudRequestId(postForm("/cloud", form))
    }

    /** Returns the Offcloud status string, e.g. downloaded / error / canceled. */
    suspend fun cloudStatus(requestId: String): String = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("requestId", requestId).build()
        parseCloudStatus(postForm("/cloud/status", form))
    }

    suspend fun exploreFiles(requestId: String): List<OcFile> = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("requestId", requestId).build()
        parseExploreFiles(postForm("/cloud/explore", form))
    }

    suspend fun resolveCachedDetailed(
        infoHash: String,
        fileIdx: Int? = null,
        filePath: String? = null
    ): DebridResolveResult = withContext(Dispatchers.IO) {
        // Each failure below ends as a DebridResolveResult except cancellation, so callers see
        // errors as values.
        try {
            val magnet = "magnet:?xt=urn:btih:$infoHash"
            if (!checkCached(magnet)) return@withContext DebridResolveResult.NotCached
            val requestId = addCloudDownload(magnet)
            var status = cloudStatus(requestId)
            var polls = 0
            // A blank status from parseCloudStatus counts as still in progress. If the status
            // stays "queued", there are 10 delays of 3 s and 11 status calls in all, and the loop
            // ends without reaching "downloaded".
            while (status != STATUS_DOWNLOADED && polls < MAX_POLLS) {
                when (status) {
                    "error" -> return@withContext DebridResolveResult.Error("Offcloud download error")
                    "canceled" -> return@withContext DebridResolveResult.Error("Offcloud download canceled")
                }
                delay(POLL_DELAY_MS); polls++; status = cloudStatus(requestId)
            }
            // Running out of polls is reported as NotCached, not as an Error.
            if (status != STATUS_DOWNLOADED) {
                return@withContext DebridResolveResult.NotCached
            }
            val files = exploreFiles(requestId)
            // The selection sees only name, size and sourceIndex. A null result gives a message
            // that depends on whether a specific file was requested.
            val selected = DebridFileSelection.select(
                files.map { DebridFileSelection.FileEntry(it.name, it.size, it.sourceIndex) },
                fileIdx, filePath
            ) ?: return@withContext DebridResolveResult.Error(noFileMessage(fileIdx, filePath))
            // The url is looked up again through sourceIndex because FileEntry carries no link.
            val matched = files.first { it.sourceIndex == selected.sourceIndex }
            val link = matched.url
                ?: return@withContext DebridResolveResult.Error("Offcloud file has no download URL")
            DebridResolveResult.Resolved(link)
        } catch (c: CancellationException) {
            throw c  // let cancellation propagate instead of reporting an error
        } catch (e: OffcloudException) {
            DebridResolveResult.Error(e.message ?: "Unknown Offcloud error", e.isAuthError)
        } catch (e: Exception) {
            // Any other exception ends up here, including OkHttp IOExceptions and org.json errors
            // raised while reading the cache body.
            DebridResolveResult.Error("Network error: ${e.message}")
        }
    }

    /**
     * For example, fileIdx = 2 gives "Requested torrent file was not found", while no index and a
     * blank path give "No playable files found in torrent".
     */
    private fun noFileMessage(fileIdx: Int?, filePath: String?) =
        if (fileIdx != null || !filePath.isNullOrBlank()) "Requested torrent file was not found"
        else "No playable files found in torrent"

    companion object {
        private const val HOST = "offcloud.com"
        private const val BASE = "https://$HOST/api"

        private const val MAX_POLLS = 10
        private const val POLL_DELAY_MS = 3000L

        const val STATUS_DOWNLOADED = "downloaded"

        private val JSON = "application/json; charset=utf-8".toMediaType()

        // Only the exact "NOAUTH" error (any case) counts as an auth error;
        // HTTP 401/403 are handled in post(), not here.
        internal fun isAuthError(error: String) = error.equals("NOAUTH", ignoreCase = true)

        private fun requireNoError(obj: JSONObject) {
            // optString returns "" for a missing key, so a response without "error" passes.
            val err = obj.optString("error")
            if (err.isNotBlank()) throw OffcloudException("Offcloud error: $err", isAuthError(err))
        }

        /**
         * Parses a POST /cache response body into a cached flag.
         *
         * Accepts an array of items (the first item is read), a top-level
         * {"cached":bool} object, or an object keyed by the queried [magnet].
         */
        internal fun parseCacheBody(body: String, magnet: String): Boolean {
            val trimmed = body.trim()
            // For example, [{"cached":true}] gives true, [] gives false, and
            // {"magnet:?xt=...":{"cached":false}} gives false.
            return if (trimmed.startsWith("[")) {
                val arr = JSONArray(trimmed)
                if (arr.length() == 0) return false
                val obj = arr.optJSONObject(0)
                    ?: throw OffcloudException("Offcloud cache: unexpected item shape")
                requireNoError(obj)
                obj.optBoolean("cached", false)
            } else {
                val obj = JSONObject(trimmed)
                requireNoError(obj)
                // A top-level "cached" key takes precedence over the lookup keyed by magnet.
                if (obj.has("cached")) return obj.optBoolean("cached", false)
                val item = obj.optJSONObject(magnet)
                    ?: throw OffcloudException("Offcloud cache: unexpected response shape")
                requireNoError(item)
                item.optBoolean("cached", false)
            }
        }

        /**
         * Reads the requestId from a POST /cloud response; throws when it is
         * missing or blank.
         */
        internal fun parseCloudRequestId(json: JSONObject): String {
            requireNoError(json)
            // ifBlank throws here, so callers never receive an empty request id.
            return json.optString("requestId")
                .ifBlank { throw OffcloudException("Offcloud cloud: missing requestId") }
        }

        /**
         * Reads the status from a POST /cloud/status response. A missing
         * `status` yields `""` rather than an error.
         */
        internal fun parseCloudStatus(json: JSONObject): String {
            requireNoError(json)
            return json.optString("status")   // "" if missing — caller treats it as in-progress
        }

        /**
         * Reads the `files` array from a POST /cloud/explore response; a missing
         * array throws. Each file's name is its `path`, or its `name` when the
         * path is blank, and its source index is its position in the array.
         */
        internal fun parseExploreFiles(json: JSONObject): List<OcFile> {
            requireNoError(json)
            val arr = json.optJSONArray("files")
                ?: throw OffcloudException("Offcloud explore: missing files array")
            // mapNotNull drops non-object entries but keeps the original index. For example, [obj,
            // "x", obj] yields sourceIndex 0 and 2.
            return (0 until arr.length()).mapNotNull { i ->
                val f = arr.optJSONObject(i) ?: return@mapNotNull null
                OcFile(
                    name = f.optString("path").ifBlank { f.optString("name") },
                    size = f.optLong("size", 0L),
                    url = f.optString("url").takeIf { it.isNotBlank() },
                    sourceIndex = i
                )
            }
        }
    }
}
