package com.zenmelix.app.data.simkl

import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Simkl API client: PKCE sign-in with a pasted code, the user's library by status (watching,
 * plan to watch, on hold, completed, dropped), custom lists, watched history and scrobbles.
 *
 * Titles are identified by IMDb id; the app's types are "movie" and "series" (Simkl's shows and
 * anime). Reads throw on failure; writes report through [WriteResult] or a Boolean.
 */
class SimklApi {

    data class Pkce(val verifier: String, val challenge: String, val state: String)

    /** Simkl's tokens; a refresh may come back without a new refresh token. */
    data class Tokens(val accessToken: String, val refreshToken: String?)

    /** A title to file or read back. [year] 0 means unknown. */
    data class ListEntry(
        val type: String,
        val imdbId: String,
        val title: String,
        val year: Int = 0,
        val poster: String? = null,
    ) {
        val key: String get() = imdbId
    }

    data class HistoryItem(val type: String, val imdbId: String, val title: String, val episodes: List<Pair<Int, Int>>)

    /** A library title with its Simkl status (one of [Statuses.ALL]). */
    data class StatusEntry(
        val type: String,
        val imdbId: String,
        val title: String,
        val status: String,
        val poster: String? = null,
    ) {
        val key: String get() = imdbId
    }

    /** A show in "watching", with how far the user got. */
    data class WatchingEntry(
        val imdbId: String,
        val title: String,
        val watchedEpisodes: Int?,
        val totalEpisodes: Int?,
        val lastWatchedAt: String?,
        val nextSeason: Int?,
        val nextEpisode: Int?,
        val poster: String?,
    ) {
        val key: String get() = imdbId
    }

    data class CustomListInfo(val id: Long, val name: String, val itemCount: Int = 0)

    /**
     * [authFailed]: the session is dead and should be cleared. [tokenRejected]: the bearer was
     * refused, so a refresh and one retry may help.
     */
    data class WriteResult(
        val ok: Boolean,
        val message: String,
        val authFailed: Boolean = false,
        val tokenRejected: Boolean = false,
    )

    /** Simkl refused a code or refresh token; [message] says why. */
    class AuthException(message: String) : Exception(message)

    object Statuses {
        const val WATCHING = "watching"
        const val PLAN_TO_WATCH = "plantowatch"
        const val HOLD = "hold"
        const val COMPLETED = "completed"
        const val DROPPED = "dropped"
        val ALL = listOf(WATCHING, PLAN_TO_WATCH, HOLD, COMPLETED, DROPPED)

        fun label(status: String): String = when (status) {
            WATCHING -> "Watching"
            PLAN_TO_WATCH -> "Plan to Watch"
            HOLD -> "On Hold"
            COMPLETED -> "Completed"
            DROPPED -> "Dropped"
            else -> status.replaceFirstChar { it.uppercase() }
        }
    }

    internal val client = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /** A request carrying the app key and the user's bearer. */
    internal fun authedRequest(token: String, url: String): Request.Builder =
        Request.Builder().url(url)
            .header("Content-Type", "application/json")
            .header("simkl-api-key", CLIENT_ID)
            .header("User-Agent", USER_AGENT)
            .header("Authorization", "Bearer $token")

    // --- Sign-in ---------------------------------------------------------------------------

    fun newPkce(): Pkce {
        val random = SecureRandom()
        val verifier = base64Url(ByteArray(32).also { random.nextBytes(it) })
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        return Pkce(verifier, challenge, base64Url(ByteArray(16).also { random.nextBytes(it) }))
    }

    fun authorizeUrl(pkce: Pkce): String =
        "$AUTH_BASE/oauth/authorize?response_type=code" +
            "&client_id=${enc(CLIENT_ID)}&redirect_uri=${enc(REDIRECT_URI)}&state=${enc(pkce.state)}" +
            "&code_challenge=${enc(pkce.challenge)}&code_challenge_method=S256"

    /** Throws [AuthException] when Simkl refuses the code, any other exception when unreachable. */
    suspend fun exchangeCode(code: String, verifier: String): Tokens = token(
        JSONObject().put("code", code).put("code_verifier", verifier).put("grant_type", "authorization_code"),
    )

    suspend fun refreshAccessToken(refreshToken: String): Tokens = token(
        JSONObject().put("refresh_token", refreshToken).put("grant_type", "refresh_token"),
    )

    private suspend fun token(body: JSONObject): Tokens = withContext(Dispatchers.IO) {
        body.put("client_id", CLIENT_ID).put("client_secret", CLIENT_SECRET).put("redirect_uri", REDIRECT_URI)
        val request = Request.Builder().url("$API_BASE/oauth/token")
            .header("simkl-api-key", CLIENT_ID)
            .header("User-Agent", USER_AGENT)
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code in 400..499 && resp.code != 429) throw AuthException(simklDetail(text).ifBlank { "Simkl refused the code." })
            if (!resp.isSuccessful) throw IllegalStateException(simklErrorMessage(resp.code))
            val json = JSONObject(text)
            val access = json.optString("access_token")
            if (access.isBlank()) throw AuthException("Simkl returned no access token.")
            Tokens(access, json.optString("refresh_token").takeIf { it.isNotBlank() })
        }
    }

    suspend fun getUsername(token: String): String? {
        val user = JSONObject(read(token, "/users/settings")).optJSONObject("user") ?: return null
        return user.optString("name").ifBlank { user.optString("username") }.takeIf { it.isNotBlank() }
    }

    // --- Reads -----------------------------------------------------------------------------

    /** Every title in the library, whatever its status. */
    suspend fun getAllItemsWithStatus(token: String): List<StatusEntry> {
        val json = JSONObject(read(token, "/sync/all-items/"))
        val out = mutableListOf<StatusEntry>()
        for ((section, type) in SECTIONS) {
            val arr = json.optJSONArray(section) ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val media = o.optJSONObject(if (type == "movie") "movie" else "show") ?: continue
                val imdb = imdbOf(media) ?: continue
                out += StatusEntry(type, imdb, media.optString("title"), o.optString("status"), posterOf(media))
            }
        }
        return out
    }

    /** The "Plan to Watch" list: Simkl's counterpart of the watchlist. */
    suspend fun getPlanToWatch(token: String): List<ListEntry> =
        getAllItemsWithStatus(token).filter { it.status == Statuses.PLAN_TO_WATCH }
            .map { ListEntry(it.type, it.imdbId, it.title, poster = it.poster) }

    /** The titles that make up the shared library (the plan-to-watch list). */
    suspend fun getAllItems(token: String): List<ListEntry> = getPlanToWatch(token)

    suspend fun getWatching(token: String): List<WatchingEntry> {
        val out = mutableListOf<WatchingEntry>()
        for (section in listOf("shows", "anime")) {
            val json = JSONObject(read(token, "/sync/all-items/$section/watching"))
            val arr = json.optJSONArray(section) ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val show = o.optJSONObject("show") ?: continue
                val imdb = imdbOf(show) ?: continue
                // "S01E04" names the next episode to watch.
                val next = Regex("""S(\d+)E(\d+)""", RegexOption.IGNORE_CASE).find(o.optString("next_to_watch"))
                out += WatchingEntry(
                    imdbId = imdb,
                    title = show.optString("title"),
                    watchedEpisodes = o.optIntOrNull("watched_episodes_count"),
                    totalEpisodes = o.optIntOrNull("total_episodes_count"),
                    lastWatchedAt = o.optString("last_watched_at").takeIf { it.isNotBlank() && it != "null" },
                    nextSeason = next?.groupValues?.get(1)?.toIntOrNull(),
                    nextEpisode = next?.groupValues?.get(2)?.toIntOrNull(),
                    poster = posterOf(show),
                )
            }
        }
        return out
    }

    suspend fun getCustomLists(token: String): List<CustomListInfo> {
        val arr = JSONArray(read(token, "/users/lists"))
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optJSONObject("ids")?.optLong("simkl", -1L)?.takeIf { it >= 0 } ?: o.optLong("id", -1L)
            if (id < 0) null else CustomListInfo(id, o.optString("name"), o.optInt("item_count", 0))
        }
    }

    suspend fun getCustomListItems(token: String, listId: Long): List<ListEntry> {
        val arr = JSONArray(read(token, "/users/lists/$listId/items"))
        val out = LinkedHashMap<String, ListEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val movie = o.optJSONObject("movie")
            val media = movie ?: o.optJSONObject("show") ?: continue
            val imdb = imdbOf(media) ?: continue
            val type = if (movie != null) "movie" else "series"
            out.getOrPut("$type|$imdb") { ListEntry(type, imdb, media.optString("title"), media.optInt("year", 0), posterOf(media)) }
        }
        return out.values.toList()
    }

    // --- Writes ----------------------------------------------------------------------------

    /** Files [items] under [status] (one of [Statuses.ALL]). */
    suspend fun setStatus(token: String, items: List<ListEntry>, status: String): WriteResult =
        postJsonResult(token, "/sync/add-to-list", entriesBody(items, status))

    /** Takes [items] out of the library entirely. */
    suspend fun removeFromLibrary(token: String, items: List<ListEntry>): WriteResult =
        postJsonResult(token, "/sync/remove", entriesBody(items, null))

    suspend fun markWatched(token: String, items: List<HistoryItem>): WriteResult =
        postJsonResult(token, "/sync/history", historyBody(items))

    suspend fun unmarkWatched(token: String, items: List<HistoryItem>): WriteResult =
        postJsonResult(token, "/sync/history/remove", historyBody(items))

    /** Adds to the plan-to-watch list. */
    suspend fun addToList(token: String, entries: List<ListEntry>): Boolean =
        postList(entries, withStatus = true, token = token, url = "$API_BASE/sync/add-to-list")

    suspend fun removeFromList(token: String, entries: List<ListEntry>): Boolean =
        postList(entries, withStatus = false, token = token, url = "$API_BASE/sync/remove")

    /** [action] is "start", "pause" or "stop"; true when Simkl took it. */
    suspend fun scrobble(token: String, action: String, body: JSONObject): Boolean = withContext(Dispatchers.IO) {
        val request = authedRequest(token, "$API_BASE/scrobble/$action")
            .post(body.toString().toRequestBody(JSON))
            .build()
        try {
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: IOException) {
            false
        }
    }

    // --- Bodies and errors -----------------------------------------------------------------

    /** {movies:[…], shows:[…]}; with a [status] each item carries it as "to". */
    internal fun entriesBody(entries: List<ListEntry>, status: String?): JSONObject {
        val movies = JSONArray()
        val shows = JSONArray()
        for (e in entries) {
            val o = JSONObject().put("ids", JSONObject().put("imdb", e.imdbId))
            if (e.title.isNotBlank()) o.put("title", e.title)
            if (e.year > 0) o.put("year", e.year)
            if (status != null) o.put("to", status)
            if (e.type == "movie") movies.put(o) else shows.put(o)
        }
        return JSONObject().put("movies", movies).put("shows", shows)
    }

    private fun historyBody(items: List<HistoryItem>): JSONObject {
        val movies = JSONArray()
        val shows = JSONArray()
        for (item in items) {
            val o = JSONObject().put("title", item.title).put("ids", JSONObject().put("imdb", item.imdbId))
            if (item.type == "movie") { movies.put(o); continue }
            if (item.episodes.isNotEmpty()) {
                val seasons = JSONArray()
                item.episodes.groupBy({ it.first }, { it.second }).toSortedMap().forEach { (season, eps) ->
                    val arr = JSONArray()
                    eps.sorted().forEach { arr.put(JSONObject().put("number", it)) }
                    seasons.put(JSONObject().put("number", season).put("episodes", arr))
                }
                o.put("seasons", seasons)
            }
            shows.put(o)
        }
        return JSONObject().put("movies", movies).put("shows", shows)
    }

    /** A failed write: a refused bearer may be retried after a refresh; its session is dead. */
    internal fun simklFailure(code: Int, detail: String): WriteResult {
        val rejected = code == 401 || detail.contains("token", ignoreCase = true) && code in 400..403
        val message = simklDetail(detail).takeIf { it.isNotBlank() && code !in listOf(401, 429) }
            ?.let { "${simklErrorMessage(code)} ($it)" } ?: simklErrorMessage(code)
        return WriteResult(false, message, authFailed = rejected, tokenRejected = rejected)
    }

    /** User-facing text for an HTTP code (-1 = network failure). */
    internal fun simklErrorMessage(code: Int): String = when (code) {
        -1 -> "Couldn't reach Simkl. Try again."
        401, 403 -> "Simkl sign-in expired — link Simkl again."
        404 -> "Simkl couldn't find this title."
        409 -> "Simkl already has that."
        429 -> "Simkl is busy — try again in a moment."
        in 500..599 -> "Simkl is having trouble right now. Try again later."
        else -> "Simkl didn't accept that (HTTP $code)."
    }

    private fun simklDetail(body: String): String = runCatching { JSONObject(body) }.getOrNull()
        ?.let { it.optString("error_description").ifBlank { it.optString("message") }.ifBlank { it.optString("error") } }
        .orEmpty()

    private suspend fun read(token: String, path: String): String = withContext(Dispatchers.IO) {
        val request = authedRequest(token, "$API_BASE$path").get().build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException(simklErrorMessage(resp.code))
            text
        }
    }

    private fun imdbOf(media: JSONObject): String? =
        media.optJSONObject("ids")?.optString("imdb")?.takeIf { it.startsWith("tt") }

    /** Simkl gives a poster as a path on its image host, or (some answers) a whole URL. */
    private fun posterOf(media: JSONObject): String? {
        val p = media.optString("poster").takeIf { it.isNotBlank() && it != "null" } ?: return null
        return if (p.startsWith("http")) p else "$POSTER_BASE$p$POSTER_SUFFIX"
    }

    private fun JSONObject.optIntOrNull(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        internal val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
        private const val API_BASE = "https://api.simkl.com"
        private const val AUTH_BASE = "https://simkl.com"
        /** The page shows the code for the user to paste (the paste may also be the whole URL). */
        private const val REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob"
        /** The app's registration with Simkl; the tree doesn't hold the published values. */
        private const val CLIENT_ID = "plavio-android"
        private const val CLIENT_SECRET = "plavio-android-secret"
        private const val USER_AGENT = "Plavio/0.14.12"
        private const val POSTER_BASE = "https://simkl.in/posters/"
        private const val POSTER_SUFFIX = "_m.jpg"
        /** all-items sections and the app type each one holds. */
        private val SECTIONS = listOf("movies" to "movie", "shows" to "series", "anime" to "series")
    }
}
