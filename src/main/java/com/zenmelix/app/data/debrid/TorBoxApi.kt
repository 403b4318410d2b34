/*
 * Turns a torrent info hash into a direct download URL through a debrid service's HTTP API. Every
 * call goes through request(), which adds bearer auth, runs an OkHttp call as a cancellable
 * coroutine and turns non-2xx replies into TorBoxException. The companion parsers turn JSON bodies
 * into TorBoxUser and TorrentStatus. resolveCachedDetailed runs the steps in a fixed order:
 * checkCached, createTorrent, waitForDownload (which polls getTorrentInfo), file selection, then
 * requestDownloadLink, and maps failures to a DebridResolveResult. The only state is the API key
 * and one OkHttpClient per instance.
 */
package com.zenmelix.app.data.debrid

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * TorBox API layer.
 *
 * Implements only what the app needs for debrid stream resolution:
 *  - [checkCached] — cache check by info hash
 *  - [createTorrent] — start a torrent server-side
 *  - [getTorrentInfo] — poll torrent status + file list
 *  - [requestDownloadLink] — get a direct download URL
 *  - [resolveCachedToHttp] — full orchestration (check → create → poll → link)
 */
class TorBoxApi(private val apiKey: String) {

    /**
     * The parsers here depend only on the JSONObject they are given, so they can run without a
     * client or network.
     */
    companion object {
        private const val TAG = "TorBoxApi"
        private const val BASE = "https://api.torbox.app/v1/api"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Max poll attempts while waiting for torrent download (40 * 3 s = 2 min). */
        private const val MAX_POLLS = 40
        /** Delay between torrent status polls (ms). */
        private const val POLL_DELAY_MS = 3000L

        // ── parsers ───────────────────────────────────────────────────────

        internal fun parseUser(json: JSONObject): TorBoxUser {
            // optBoolean defaults to false, so a missing "success" field counts as a failure.
            if (!json.optBoolean("success", false)) {
                val detail = json.optString("detail", "unknown error")
                throw TorBoxException("user/me failed: $detail")
            }
            val data = json.optJSONObject("data")
                ?: throw TorBoxException("user/me: missing data")
            // The id may come as a JSON string or number; jsonId turns both into a string and
            // anything else into null.
            val id = jsonId(data.opt("id"))
            // A missing or blank email becomes null rather than an empty string.
            val email = data.optString("email").takeIf { it.isNotBlank() }
            // The first key holding a non-blank string wins; numeric values fail the String cast
            // and are skipped, e.g. {"plan": "", "tier": "pro"} gives "pro".
            val plan = listOf("plan", "premium_tier", "tier").firstNotNullOfOrNull { key ->
                (data.opt(key) as? String)?.takeIf { it.isNotBlank() }
            }
            return TorBoxUser(id = id, email = email, plan = plan)
        }

        internal fun parseTorrentStatus(
            json: JSONObject,
            requestedId: String,
        ): TorrentStatus {
            if (!json.optBoolean("success", false)) {
                val detail = json.optString("detail", "unknown error")
                throw TorBoxException("mylist failed: $detail")
            }
            val data = json.opt("data")
            // The list endpoint may return either one object or an array; both shapes are handled.
            val torrent = when (data) {
                is JSONObject -> {
                    val id = jsonId(data.opt("id"))
                    // An object whose id differs from the requested one is rejected, but an object
                    // with no readable id is accepted as is.
                    if (id != null && id != requestedId) {
                        throw TorBoxException("mylist returned a different torrent id")
                    }
                    data
                }
                is JSONArray -> {
                    // Ids are compared after jsonId, so a numeric 12 and a string "12" both match
                    // the request "12".
                    val matches = (0 until data.length())
                        .mapNotNull { data.optJSONObject(it) }
                        .filter { jsonId(it.opt("id")) == requestedId }
                    if (matches.isEmpty()) {
                        throw TorBoxException("mylist array did not contain torrent $requestedId")
                    }
                    // More than one match throws instead of picking one, so a status never mixes
                    // up two torrents.
                    if (matches.size != 1) {
                        throw TorBoxException(
                            "mylist array contained ambiguous matches for torrent $requestedId",
                        )
                    }
                    matches.single()
                }
                else -> throw TorBoxException("mylist: unexpected data shape")
            }
            // A missing state becomes "", which the isReady fallback never treats as cached.
            val downloadState = torrent.optString("download_state", "")
            val files = torrent.optJSONArray("files")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val f = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Entries with no id (default -1), a negative id, or no usable name are
                    // dropped.
                    val id = f.optLong("id", -1)
                    // Name lookup tries these keys in order and takes the first non-blank string;
                    // if none has one the name is blank and the entry is dropped.
                    val name = listOf("name", "short_name", "shortName", "path")
                        .firstNotNullOfOrNull { key -> (f.opt(key) as? String)?.takeIf { it.isNotBlank() } }
                        .orEmpty()
                    if (id < 0 || name.isBlank()) return@mapNotNull null
                    TorrentFile(
                        id = id,
                        name = name,
                        size = f.optLong("size", 0),
                        sourceIndex = i,
                    )
                }
            }.orEmpty()
            // The returned id is always the requested id, not whatever the body carried.
            return TorrentStatus(
                id = requestedId,
                downloadState = downloadState,
                files = files,
                downloadFinished = torrent.booleanOrNull("download_finished"),
                downloadPresent = torrent.booleanOrNull("download_present"),
            )
        }

        /**
         * Numbers go through toLong, so 12.0 becomes "12" and any fraction is dropped.
         */
        private fun jsonId(value: Any?): String? = when (value) {
            is String -> value
            is Number -> value.toLong().toString()
            else -> null
        }

        /**
         * Only real JSON booleans count; a string such as "true" gives null.
         */
        private fun JSONObject.booleanOrNull(key: String): Boolean? = when (val value = opt(key)) {
            is Boolean -> value
            else -> null
        }
    }

    data class TorBoxUser(
        val id: String?,
        val email: String?,
        val plan: String?,
    )

    data class TorrentFile(
        val id: Long,
        val name: String,
        val size: Long,
        val sourceIndex: Int = -1,
    )

    data class TorrentStatus(
        val id: String,
        val downloadState: String,
        val files: List<TorrentFile>,
        val downloadFinished: Boolean? = null,
        val downloadPresent: Boolean? = null,
    ) {
        /**
         * If either flag is present, both must be true: finished=true with present missing gives
         * false. Only when both flags are absent does it fall back to state "cached" with at least
         * one file.
         */
        val isReady: Boolean
            get() = if (downloadFinished != null || downloadPresent != null) {
                downloadFinished == true && downloadPresent == true
            } else {
                downloadState.equals("cached", ignoreCase = true) && files.isNotEmpty()
            }
    }

    /**
     * The 60 s call timeout caps the whole call, including connect and reads, whatever the
     * per-phase limits allow.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // ── low-level helpers ─────────────────────────────────────────────

    private val userAgent = "Plavio/0.14.12"

    /**
     * Every request built here carries the API key as a bearer token.
     */
    private fun auth(builder: Request.Builder): Request.Builder =
        builder
            .header("Authorization", "Bearer $apiKey")
            .header("User-Agent", userAgent)

    private suspend fun get(path: String): JSONObject = request(
        auth(Request.Builder().url("$BASE$path")).get().build()
    )

    /**
     * The magnet goes in a multipart form field named "magnet".
     */
    private suspend fun postMultipart(path: String, magnet: String): JSONObject {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("magnet", magnet)
            .build()
        return request(auth(Request.Builder().url("$BASE$path")).post(body).build())
    }

    private suspend fun postForm(path: String, form: FormBody): JSONObject = request(
        auth(Request.Builder().url("$BASE$path")).post(form).build()
    )

    /**
     * Bridges OkHttp's async callback to a suspend function; the continuation is resumed exactly
     * once, with either the parsed body or an exception.
     */
    private suspend fun request(req: Request): JSONObject = suspendCancellableCoroutine { cont ->
        val call = client.newCall(req)
        // Cancelling the coroutine cancels the HTTP call, so an abandoned resolve does not keep a
        // request running.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val json = try {
                    // use closes the response on every path, including when a TorBoxException is
                    // thrown inside.
                    response.use { resp ->
                        val bodyStr = resp.body?.string().orEmpty()
                        if (!resp.isSuccessful) {
                            val isAuth = resp.code == 401 || resp.code == 403
                            // The body is cut to 200 characters and the API key is replaced before
                            // it reaches the log or the exception message.
                            val safe = bodyStr.take(200).replace(apiKey, "[REDACTED]")
                            Log.w(TAG, "TorBox HTTP ${resp.code} (auth=$isAuth): $safe")
                            // The "TorBox authentication failed" prefix is what
                            // resolveCachedDetailed matches to set isAuthError, so both must
                            // change together.
                            throw TorBoxException(
                                if (isAuth) {
                                    "TorBox authentication failed (HTTP ${resp.code}). " +
                                    "Check your API key in Settings → Integrations."
                                } else {
                                    "TorBox request failed (HTTP ${resp.code}): $safe"
                                }
                            )
                        }
                        // A non-JSON body makes the JSONObject constructor throw, which the catch
                        // below passes to the caller.
                        JSONObject(bodyStr)
                    }
                } catch (e: Exception) {
                    cont.resumeWithException(e)
                    // Returning here keeps the continuation from being resumed a second time.
                    return
                }
                cont.resume(json)
            }
        })
    }

    // ── /user/me ──────────────────────────────────────────────────────

    suspend fun fetchUser(): TorBoxUser = withContext(Dispatchers.IO) {
        val json = get("/user/me")
        parseUser(json)
    }

    // ── /torrents/mylist ──────────────────────────────────────────────

    suspend fun getTorrentInfo(torrentId: String): TorrentStatus =
        withContext(Dispatchers.IO) {
            // The id is put into the query string as given, without encoding.
            val json = get("/torrents/mylist?id=$torrentId")
            parseTorrentStatus(json, torrentId)
        }

    // ── /torrents/checkcached ─────────────────────────────────────────

    suspend fun checkCached(infoHash: String): Boolean = withContext(Dispatchers.IO) {
        // HttpUrl.Builder encodes the query values; the hash is lowercased first, so upper- and
        // lower-case hashes send the same request.
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("api.torbox.app")
            .addPathSegments("v1/api/torrents/checkcached")
            .addQueryParameter("hash", infoHash.lowercase())
            .addQueryParameter("format", "list")
            .build()
        val json = request(auth(Request.Builder().url(url)).get().build())
        val data = json.opt("data")
        // Any non-empty array or object counts as cached; the "success" flag is not read here, and
        // any other shape throws.
        val cached = when (data) {
            is JSONArray -> data.length() > 0
            is JSONObject -> data.length() > 0
            else -> throw TorBoxException("checkcached returned an unexpected data shape")
        }
        Log.d(TAG, "checkCached $infoHash -> $cached")
        cached
    }

    // ── /torrents/createtorrent ───────────────────────────────────────

    suspend fun createTorrent(magnet: String): String = withContext(Dispatchers.IO) {
        val json = postMultipart("/torrents/createtorrent", magnet)
        if (!json.optBoolean("success", false)) {
            val detail = json.optString("detail", "unknown error")
            throw TorBoxException("createTorrent failed: $detail")
        }
        val data = json.optJSONObject("data")
            ?: throw TorBoxException("createTorrent: missing data")
        // The string form is tried first and the integer form only if that is blank; an id below
        // zero or absent throws.
        data.optString("torrent_id").takeIf { it.isNotBlank() }
            ?: data.optInt("torrent_id", -1).takeIf { it >= 0 }?.toString()
            ?: throw TorBoxException("createTorrent: missing torrent_id")
    }

    // ── /torrents/requestdl ───────────────────────────────────────────

    suspend fun requestDownloadLink(torrentId: String, fileId: Long): String =
        withContext(Dispatchers.IO) {
            val url = requestDownloadUrl(torrentId, fileId)
            Log.d(TAG, "requestDownloadLink: requesting dl for torrent=$torrentId file=$fileId")
            // This URL carries the key as a "token" query parameter in addition to the
            // Authorization header.
            val json = request(auth(Request.Builder().url(url).get()).build())
            if (!json.optBoolean("success", false)) {
                val detail = json.optString("detail", "unknown error")
                Log.w(TAG, "requestdl failed for torrent=$torrentId: $detail")
                throw TorBoxException("requestdl failed: $detail")
            }
            // With redirect=false the reply's "data" field is the download URL itself.
            json.optString("data").takeIf { it.isNotBlank() }
                ?: throw TorBoxException("requestdl: missing download URL")
        }

    /**
     * The URL puts the raw API key in a query parameter, so it must not be logged;
     * requestDownloadLink logs only the ids.
     */
    internal fun requestDownloadUrl(torrentId: String, fileId: Long): HttpUrl =
        HttpUrl.Builder()
            .scheme("https")
            .host("api.torbox.app")
            .addPathSegments("v1/api/torrents/requestdl")
            .addQueryParameter("token", apiKey)
            .addQueryParameter("torrent_id", torrentId)
            .addQueryParameter("file_id", fileId.toString())
            .addQueryParameter("redirect", "false")
            .build()

    // ── poll torrent to completion ────────────────────────────────────

    suspend fun waitForDownload(torrentId: String): TorrentStatus =
        withContext(Dispatchers.IO) {
            // The last status is kept only so the timeout message can report it.
            var status: TorrentStatus? = null
            repeat(MAX_POLLS) {
                val info = getTorrentInfo(torrentId)
                status = info
                // return@withContext leaves both repeat and the function, so later polls do not
                // run.
                if (info.isReady) return@withContext info
                // Known failure states, compared in lower case, end polling at once instead of
                // waiting out all 40 attempts.
                when (info.downloadState.lowercase()) {
                    "failed", "error", "download_failed", "download_error" ->
                        throw TorBoxException("Torrent download failed (state=${info.downloadState})")
                }
                // The delay also follows the last attempt, so a timeout arrives after about 40 × 3
                // s plus request time.
                delay(POLL_DELAY_MS)
            }
            val last = status
            throw TorBoxException(
                "Timed out waiting for torrent $torrentId (last state=${last?.downloadState}, " +
                    "finished=${last?.downloadFinished}, present=${last?.downloadPresent})"
            )
        }

    // ── high-level: cached check -> create -> poll -> request link ────

    suspend fun resolveCachedDetailed(
        infoHash: String,
        fileIdx: Int? = null,
        filePath: String? = null,
    ): DebridResolveResult = withContext(Dispatchers.IO) {
        try {
            val cached = checkCached(infoHash)
            if (!cached) {
                Log.d(TAG, "resolveCached: $infoHash not cached")
                return@withContext DebridResolveResult.NotCached
            }

            // The magnet holds only the hash, with no name or trackers.
            val magnet = "magnet:?xt=urn:btih:$infoHash"
            val torrentId = createTorrent(magnet)
            Log.d(TAG, "resolveCached: created torrent $torrentId for $infoHash")

            // waitForDownload throws on failure or timeout, and the catch blocks below turn that
            // into an Error result.
            val ready = waitForDownload(torrentId)
            // A null from selection means no file fits the given index, path or playable rules,
            // and becomes an Error instead of an exception.
            val file = TorBoxFileSelection.select(
                files = ready.files,
                fileIdx = fileIdx,
                filePath = filePath,
            )

            if (file == null) {
                val msg = if (fileIdx != null) {
                    "Requested torrent file was not found"
                } else if (filePath.isNullOrBlank()) {
                    "No playable files found in torrent"
                } else {
                    "Requested torrent file was not found"
                }
                return@withContext DebridResolveResult.Error(msg)
            }

            // The file's own id is sent, not its sourceIndex.
            val dlLink = requestDownloadLink(torrentId, file.id)
            Log.d(TAG, "resolveCached: resolved $infoHash -> [URL received, ${dlLink.length} chars]")
            DebridResolveResult.Resolved(dlLink)
        } catch (e: CancellationException) {
            throw e
        } catch (e: TorBoxException) {
            val msg = e.message ?: "Unknown TorBox error"
            // Flags an auth failure by matching the message prefix that request() uses for
            // HTTP 401 and 403.
            val isAuth = msg.startsWith("TorBox authentication failed")
            Log.e(TAG, "resolveCached failed for $infoHash: $msg")
            DebridResolveResult.Error(msg, isAuthError = isAuth)
        } catch (e: Exception) {
            Log.e(TAG, "resolveCached failed for $infoHash", e)
            DebridResolveResult.Error(
                "Network error: ${e.message}",
            )
        }
    }

    /**
     * Returns the resolved URL or null.
     * Prefer [resolveCachedDetailed] to get the typed failure reason.
     */
    suspend fun resolveCachedToHttp(
        infoHash: String,
        fileIdx: Int? = null,
        filePath: String? = null,
    ): String? = when (val r = resolveCachedDetailed(infoHash, fileIdx, filePath)) {
        is DebridResolveResult.Resolved -> r.url
        else -> null
    }

}
