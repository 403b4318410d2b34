/*
 * Turns a torrent info hash into a direct download URL through the provider's v2 seedbox HTTP API.
 * resolveCachedDetailed drives the flow: it checks the cache, adds the magnet, polls the list
 * endpoint until the torrent reports downloaded, then picks one file and returns that file's URL.
 * Every HTTP call goes through request, which parses the body as JSON. The companion's parse
 * functions unwrap the success/value envelope with requireValue, which turns failures into
 * DebridLinkException carrying an auth flag. The blocking OkHttp calls run on Dispatchers.IO
 * inside the suspend functions.
 */
package com.zenmelix.app.data.debrid

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal Debrid-Link v2 (`https://debrid-link.com/api/v2`) client. Every v2 endpoint shares one
 * envelope: `{"success": bool, "value": ..., "error": "errorCode", "error_description":
 * "..."}`. [requireValue] owns that check so every call site reports failures the same
 * way.
 *
 * The API key is sent as a `Bearer` token.
 */
class DebridLinkApi(private val apiKey: String) {

    companion object {
        private const val BASE = "https://debrid-link.com/api/v2"
        /**
         * Twelve polls spaced by POLL_DELAY_MS give 12 × 2.5 s = 30 s of waiting, plus the time
         * each list request takes.
         */
        private const val MAX_POLLS = 12 // ~30s total

        /** Fixed 2.5s interval between seedbox polls. */
        private const val POLL_DELAY_MS = 2500L

        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** v2 error codes that mean the token is dead (reauthorize), not just busy. */
        internal val AUTH_ERRORS = setOf(
            "badToken", "hidedToken", "expired_token",
            "unauthorized_client", "invalid_client", "access_denied",
        )

        internal fun isAuthError(code: String): Boolean = code in AUTH_ERRORS

        /**
         * Extracts `value` from the v2 envelope, interpreting a false-success envelope as
         * [DebridLinkException] carrying the error code so callers can distinguish a dead
         * token ([AUTH_ERRORS]) from an ordinary "not available" result.
         */
        internal fun requireValue(json: JSONObject): Any {
            // optBoolean defaults to false, so a missing or non-boolean success field is treated
            // as a failure envelope.
            if (json.optBoolean("success", false)) {
                return json.opt("value")
                    ?: throw DebridLinkException("Debrid-Link response: missing value")
            }
            // A server description takes priority over the generic message. The auth flag comes
            // only from matching the code against AUTH_ERRORS.
            val code = json.optString("error")
            val description = json.optString("error_description")
                .ifBlank { "Debrid-Link request failed ($code)" }
            throw DebridLinkException(description, isAuthError(code))
        }

        /**
         * v2 `/seedbox/cached` reports each checked magnet as "cached and ready" by its
         * presence (with a non-empty `files` array), not a boolean. Try the exact magnet
         * string we sent first, then lowercase/uppercase variants of the raw hash, then fall
         * back to accepting whatever single entry came back rather than misjudging
         * "not cached" because of a casing difference.
         */
        internal fun parseCached(json: JSONObject, magnet: String, hash: String): Boolean {
            val value = requireValue(json)
            val obj = value as? JSONObject
                ?: throw DebridLinkException("Debrid-Link cached: unexpected value shape")
            // Suppose we send magnet:?xt=urn:btih:ABC and the response is keyed "abc". The magnet
            // lookup and the uppercase lookup miss, but the lowercase lookup finds the entry. When
            // nothing matches and there are several keys, the result is false.
            val entry = obj.optJSONObject(magnet)
                ?: obj.optJSONObject(hash.lowercase())
                ?: obj.optJSONObject(hash.uppercase())
                ?: singleEntryOf(obj)
                ?: return false
            val files = entry.optJSONArray("files")
            return files != null && files.length() > 0
        }

        private fun singleEntryOf(value: JSONObject): JSONObject? {
            // Only an object with exactly one key qualifies. With zero or several keys it returns
            // null, and parseCached reports not cached.
            if (value.length() != 1) return null
            return value.optJSONObject(value.keys().next())
        }

        internal fun parseTorrent(json: JSONObject): SeedboxTorrent {
            val filesArr = json.optJSONArray("files") ?: JSONArray()
            // sourceIndex is the raw array position, counted before non-object items are dropped.
            // For example, [obj, null, obj] yields files with sourceIndex 0 and 2.
            val files = (0 until filesArr.length()).mapNotNull { i ->
                val f = filesArr.optJSONObject(i) ?: return@mapNotNull null
                DlFile(
                    id = f.optString("id"),
                    name = f.optString("name"),
                    size = f.optLong("size", 0L),
                    downloadUrl = f.optString("downloadUrl").ifBlank { null },
                    sourceIndex = i,
                )
            }
            return SeedboxTorrent(
                id = json.optString("id"),
                error = json.optInt("error", 0),
                errorString = json.optString("errorString"),
                downloaded = json.optBoolean("downloaded", false),
                files = files,
            )
        }

        internal fun parseAddedTorrent(json: JSONObject): SeedboxTorrent {
            val value = requireValue(json)
            val obj = value as? JSONObject
                ?: throw DebridLinkException("Debrid-Link add: unexpected value shape")
            return parseTorrent(obj)
        }

        internal fun parseTorrentList(json: JSONObject): List<SeedboxTorrent> {
            val value = requireValue(json)
            val arr = value as? JSONArray
                ?: throw DebridLinkException("Debrid-Link list: unexpected value shape")
            // Non-object items in the list are skipped silently rather than failing the whole
            // parse.
            return (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { parseTorrent(it) }
            }
        }
    }

    private val userAgent = "Plavio/0.14.12"

    /**
     * callTimeout caps the whole call, including connect and read, at 60 s.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Executes [request] and parses the response body as JSON. Returns the parsed
     *  root object; the caller reads `value` from it. */
    private fun request(request: Request): JSONObject {
        // use closes the response whether parsing succeeds or throws.
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string()
            // A null body becomes an empty string, which JSONObject rejects, so the catch handles
            // it. A non-2xx response whose body is a valid JSON envelope is returned unchanged,
            // and requireValue reports its error code.
            val json = try {
                JSONObject(body ?: "")
            } catch (e: Exception) {
                // Only an unparseable body reaches this point. HTTP 401 and 403 are flagged as
                // auth errors because the response has no error code to check.
                throw DebridLinkException(
                    "Debrid-Link request failed (HTTP ${resp.code})",
                    resp.code == 401 || resp.code == 403,
                )
            }
            return json
        }
    }

    private fun Request.Builder.authed(): Request.Builder =
        header("Authorization", "Bearer $apiKey")
            .header("User-Agent", userAgent)

    private fun postJson(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder()
            .url("$BASE$path")
            .authed()
            .post(body.toString().toRequestBody(JSON))
            .build()
        return request(request)
    }

    suspend fun checkCached(magnet: String, hash: String): Boolean = withContext(Dispatchers.IO) {
        // Only this one magnet is sent. parseCached then looks for it among the keys of the
        // returned value.
        val body = JSONObject().put("urls", JSONArray().put(magnet))
        parseCached(postJson("/seedbox/cached", body), magnet, hash)
    }

    suspend fun addTorrent(magnet: String): SeedboxTorrent = withContext(Dispatchers.IO) {
        // The add request sets async, and the returned torrent's downloaded flag decides whether
        // resolveCachedDetailed must poll.
        val body = JSONObject().put("url", magnet).put("async", true)
        parseAddedTorrent(postJson("/seedbox/add", body))
    }

    suspend fun listTorrent(torrentId: String): SeedboxTorrent? = withContext(Dispatchers.IO) {
        // HttpUrl.Builder percent-encodes the literal "ids[]" parameter name.
        val url = HttpUrl.Builder()
            .scheme("https").host("debrid-link.com")
            .addPathSegments("api/v2/seedbox/list")
            .addQueryParameter("ids[]", torrentId)
            .build()
        val req = Request.Builder().url(url).authed().get().build()
        // The list is filtered by id, and the function returns null when the torrent is not
        // present in it.
        parseTorrentList(request(req)).firstOrNull { it.id == torrentId }
    }

    /** Best-effort cleanup; swallow all errors. */
    suspend fun removeTorrent(torrentId: String) {
        withContext(Dispatchers.IO) {
            // runCatching discards both HTTP and parse failures, so cleanup never replaces the
            // result the caller is about to return.
            runCatching {
                val req = Request.Builder().url("$BASE/seedbox/$torrentId").authed().delete().build()
                request(req)
            }
        }
    }

    suspend fun resolveCachedDetailed(
        infoHash: String,
        fileIdx: Int? = null,
        filePath: String? = null,
    ): DebridResolveResult = withContext(Dispatchers.IO) {
        try {
            // The magnet is built from the bare info hash with no trackers or display name.
            val magnet = "magnet:?xt=urn:btih:$infoHash"
            val cached = try {
                checkCached(magnet, infoHash)
            } catch (e: DebridLinkException) {
                // Auth failures escape to the outer DebridLinkException catch, so the result keeps
                // the auth flag. Any other cache-check failure lets the flow continue as if the
                // torrent were cached.
                if (e.isAuthError) throw e
                true // non-fatal: skip the cached gate, the add step surfaces a real error
            }
            if (!cached) return@withContext DebridResolveResult.NotCached

            var torrent = addTorrent(magnet)
            // A nonzero error value on the freshly added torrent is reported as an error straight
            // away.
            if (torrent.error != 0) {
                return@withContext DebridResolveResult.Error(
                    torrent.errorString.ifBlank { "Debrid-Link torrent error ${torrent.error}" }
                )
            }

            var polls = 0
            while (!torrent.downloaded && polls < MAX_POLLS) {
                delay(POLL_DELAY_MS)
                // A null from listTorrent breaks out of the loop with a snapshot that is still not
                // downloaded. The code below then removes the torrent and reports NotCached.
                polls++
                torrent = listTorrent(torrent.id) ?: break
                if (torrent.error != 0) {
                    // The failed seedbox entry is removed before returning, as a best-effort step.
                    removeTorrent(torrent.id)
                    return@withContext DebridResolveResult.Error(
                        torrent.errorString.ifBlank { "Debrid-Link torrent error ${torrent.error}" }
                    )
                }
            }

            // This is reached when polling runs out after MAX_POLLS or the torrent disappears from
            // the list. Either way the torrent is treated as not cached and removed.
            if (!torrent.downloaded) {
                removeTorrent(torrent.id)
                return@withContext DebridResolveResult.NotCached
            }

            val entries = torrent.files.map {
                DebridFileSelection.FileEntry(it.name, it.size, it.sourceIndex)
            }
            // A null selection means nothing fit the requested index or path. noFileMessage then
            // picks the wording.
            val chosen = DebridFileSelection.select(entries, fileIdx, filePath)
                ?: return@withContext DebridResolveResult.Error(noFileMessage(fileIdx, filePath))
            // first cannot throw here, because the entries were mapped from this same files list.
            val file = torrent.files.first { it.sourceIndex == chosen.sourceIndex }
            val downloadUrl = file.downloadUrl
                ?: return@withContext DebridResolveResult.Error("Debrid-Link file has no download URL yet")
            DebridResolveResult.Resolved(downloadUrl)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown ahead of the generic Exception catch, so cancelling the
            // coroutine, even during delay, is never reported as a network error.
            throw e
        } catch (e: DebridLinkException) {
            // Only this branch propagates the auth flag, so callers can prompt for
            // reauthorization.
            DebridResolveResult.Error(e.message ?: "Unknown Debrid-Link error", e.isAuthError)
        } catch (e: Exception) {
            // Any other exception, such as an OkHttp I/O failure or a JSON parse error, is
            // reported as a network error.
            DebridResolveResult.Error("Network error: ${e.message}")
        }
    }

    /**
     * The message distinguishes a specific file that was requested but not found from a torrent
     * that offered nothing selectable.
     */
    private fun noFileMessage(fileIdx: Int?, filePath: String?): String =
        if (fileIdx != null || !filePath.isNullOrBlank()) "Requested torrent file was not found"
        else "No playable files found in torrent"

    /**
     * An error value of 0 means no error, which is how resolveCachedDetailed reads it.
     */
    data class SeedboxTorrent(
        val id: String,
        val error: Int,
        val errorString: String,
        val downloaded: Boolean,
        val files: List<DlFile>,
    )

    /** [sourceIndex] is the file's actual position in the provider's full `files` array. */
    data class DlFile(
        val id: String,
        val name: String,
        val size: Long,
        val downloadUrl: String?,
        val sourceIndex: Int,
    )
}
