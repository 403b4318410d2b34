/*
 * Turns a torrent info hash into a direct download link through the Premiumize HTTP API, and reads
 * account details. Each public call is a suspend function that moves to the IO dispatcher and then
 * uses one of two blocking helpers. Those helpers add the bearer key, run the request on a shared
 * OkHttp client, and map HTTP failures to PremiumizeException. The companion parsers then check
 * the JSON status envelope and pull out the needed fields. resolveCachedDetailed chains a cache
 * check, a direct-download listing and file selection, and returns a result value instead of
 * throwing for anything but cancellation.
 */
package com.zenmelix.app.data.debrid

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Premiumize REST client (developer API, key as a Bearer header):
 * https://www.premiumize.me/api/...
 *
 * cache/check and transfer/directdl are form-encoded POST requests, hence the
 * explicit `.post(FormBody)` on those endpoints. `/account/info` is a plain GET.
 */
class PremiumizeApi(
    private val apiKey: String
) {
    private val base = "https://www.premiumize.me/api"
    private val userAgent = "Plavio/0.14.12"

    /**
     * One client is shared by all calls of this instance. callTimeout caps the whole call at 60
     * seconds, including connecting and reading.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * One file from a directdl listing. sourceIndex is its position in the response's content
     * array, which is what ties a selected entry back to its link.
     */
    data class DirectDlFile(
        val name: String,
        val size: Long,
        val link: String,
        val sourceIndex: Int
    )

    /**
     * Both fields are null when the response lacks them. premiumUntil holds the number the API
     * returns, unconverted.
     */
    data class PremiumizeAccount(
        val customerId: String?,
        val premiumUntil: Long?
    )

    /**
     * Blocks the calling thread, so callers wrap it in withContext(Dispatchers.IO). The body is
     * read before the status check, and use closes the response on every path. A 401 or 403 is
     * flagged as an auth error, while any other non-2xx status is not. A 2xx with a non-JSON body
     * also throws, so callers get either a parsed object or an exception.
     */
    private fun postForm(path: String, form: FormBody): JSONObject {
        val request = Request.Builder()
            .url("$base$path")
            .header("Authorization", "Bearer $apiKey")
            .header("User-Agent", userAgent)
            .post(form)
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw PremiumizeException(
                    "Premiumize request failed (HTTP ${response.code})",
                    isAuthError = response.code == 401 || response.code == 403
                )
            }
            return try {
                JSONObject(body)
            } catch (e: Exception) {
                throw PremiumizeException("Premiumize returned an unreadable response", isAuthError = false)
            }
        }
    }

    /**
     * Same flow as postForm, but sent as a GET without a body. The status and parse handling must
     * stay in step with postForm.
     */
    private fun get(path: String): JSONObject {
        val request = Request.Builder()
            .url("$base$path")
            .header("Authorization", "Bearer $apiKey")
            .header("User-Agent", userAgent)
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw PremiumizeException(
                    "Premiumize request failed (HTTP ${response.code})",
                    isAuthError = response.code == 401 || response.code == 403
                )
            }
            return try {
                JSONObject(body)
            } catch (e: Exception) {
                throw PremiumizeException("Premiumize returned an unreadable response", isAuthError = false)
            }
        }
    }

    /** POST /api/cache/check — form field `items[]`, one entry. Returns true if cached. */
    suspend fun checkCached(magnet: String): Boolean = withContext(Dispatchers.IO) {
        // Only one items[] entry is sent, so only the first element of the response array matters.
        val form = FormBody.Builder().add("items[]", magnet).build()
        parseCacheCheck(postForm("/cache/check", form))
    }

    /**
     * POST /api/transfer/directdl — form field `src`. Returns the torrent's
     * files; each carries its own direct `link`, no creation step.
     */
    suspend fun directDlFiles(magnet: String): List<DirectDlFile> = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("src", magnet).build()
        parseDirectDlFiles(postForm("/transfer/directdl", form))
    }

    /** GET /api/account/info — a plain GET. */
    suspend fun fetchAccount(): PremiumizeAccount = withContext(Dispatchers.IO) {
        parseAccount(get("/account/info"))
    }

    /**
     * cache/check (single magnet) -> gate on cached -> directdl ->
     * DebridFileSelection -> the matching `link`. No second create/poll step
     * exists for Premiumize: directdl's response already carries a direct
     * URL for every file, so resolution is complete here.
     *
     * Failures are reported as [DebridResolveResult.Error] (carrying isAuthError)
     * rather than thrown; cancellation is rethrown.
     */
    suspend fun resolveCachedDetailed(
        infoHash: String,
        fileIdx: Int? = null,
        filePath: String? = null
    ): DebridResolveResult = withContext(Dispatchers.IO) {
        try {
            // A bare magnet built from the hash alone, with no name or trackers. Both requests
            // below use this same string.
            val magnet = "magnet:?xt=urn:btih:$infoHash"
            // Uncached torrents stop here, before any directdl request is made.
            if (!checkCached(magnet)) return@withContext DebridResolveResult.NotCached

            val files = directDlFiles(magnet)
            // Only name, size and index go to selection. The link is looked up again afterwards
            // from the same list.
            val entries = files.map { DebridFileSelection.FileEntry(it.name, it.size, it.sourceIndex) }
            val selected = DebridFileSelection.select(entries, fileIdx, filePath)
                ?: return@withContext DebridResolveResult.Error(
                    noFileMessage(fileIdx, filePath),
                    isAuthError = false
                )

            // Each sourceIndex is a distinct content array position, so this finds the one file
            // the selected entry came from.
            val file = files.first { it.sourceIndex == selected.sourceIndex }
            DebridResolveResult.Resolved(file.link)
        } catch (e: CancellationException) {
            throw e
        } catch (e: PremiumizeException) {
            DebridResolveResult.Error(e.message ?: "Unknown Premiumize error", isAuthError = e.isAuthError)
        } catch (e: Exception) {
            // Covers anything else, such as I/O failures from OkHttp, and never marks them as auth
            // errors.
            DebridResolveResult.Error("Network error: ${e.message}", isAuthError = false)
        }
    }

    /**
     * With no index or path requested, an empty selection means nothing is playable. Otherwise the
     * specific request missed.
     */
    private fun noFileMessage(fileIdx: Int?, filePath: String?): String =
        if (fileIdx == null && filePath.isNullOrBlank()) "No playable files found in torrent"
        else "Requested torrent file was not found"

    companion object {
        /** `response[0]` truthy = cached. Throws on a non-success envelope. */
        internal fun parseCacheCheck(json: JSONObject): Boolean {
            requireSuccess(json)
            val response = json.optJSONArray("response")
                ?: throw PremiumizeException("Premiumize cache/check: missing response array", isAuthError = false)
            // An empty array counts as not cached, and a non-boolean first element falls back to
            // false.
            return response.length() > 0 && response.optBoolean(0, false)
        }

        /** `content[].link` — skips any entry missing a link rather than the whole list. */
        internal fun parseDirectDlFiles(json: JSONObject): List<DirectDlFile> {
            requireSuccess(json)
            val content = json.optJSONArray("content")
                ?: throw PremiumizeException("Premiumize directdl: missing content array", isAuthError = false)
            // Skipped entries leave gaps. If content has three items and the middle one has no
            // link, the result holds sourceIndex 0 and 2.
            return (0 until content.length()).mapNotNull { index ->
                val item = content.optJSONObject(index) ?: return@mapNotNull null
                val link = item.optString("link")
                if (link.isBlank()) return@mapNotNull null
                DirectDlFile(
                    name = item.optString("path"),
                    size = item.optLong("size", 0),
                    link = link,
                    sourceIndex = index
                )
            }
        }

        internal fun parseAccount(json: JSONObject): PremiumizeAccount {
            requireSuccess(json)
            // A missing or blank customer_id becomes null.
            val customerId = json.optString("customer_id").takeIf { it.isNotBlank() }
            // "premium_until" may be `null`, which optLong() would silently
            // coerce to 0 rather than treat as absent.
            val premiumUntil = if (json.isNull("premium_until")) null else json.optLong("premium_until")
            return PremiumizeAccount(customerId = customerId, premiumUntil = premiumUntil)
        }

        private fun requireSuccess(json: JSONObject) {
            // A missing status field counts as failure, so even a response with HTTP 200 is
            // rejected unless it says success.
            if (json.optString("status") == "success") return
            val code = json.optString("code")
            val message = json.optString("message").ifBlank { "Premiumize request failed" }
            // Only these two codes mark the failure as an auth problem. A blank message falls back
            // to a generic text.
            val isAuthError = code == "authentication_failed" || code == "permission_denied"
            throw PremiumizeException(message, isAuthError = isAuthError)
        }
    }
}
