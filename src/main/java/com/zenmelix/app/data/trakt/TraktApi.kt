/*
 * Talks to Trakt over HTTPS for sign-in, reads and writes, and every call ends in the private
 * send, which runs on the IO dispatcher with the one shared client. Sign-in needs an order:
 * newPkce first, then authorizeUrl with its challenge and state, then exchangeCode with the same
 * verifier. Later, refreshToken swaps the refresh token for new tokens. Reads go through read,
 * which throws on any non-2xx code. Writes turn the HTTP code, and for verified and history writes
 * the "not_found" counts in the reply, into a Boolean or a WriteResult with text for the user.
 */
package com.zenmelix.app.data.trakt

import android.util.Base64
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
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
 * Trakt.tv API v2 client: PKCE sign-in with a pasted code, the user's watchlist, personal lists,
 * watched history, playback progress, "up next" and live scrobbles.
 *
 * Titles are identified by IMDb id. The app's type "series" is Trakt's "show". Reads throw on any
 * failure (callers wrap them in runCatching); writes report through [WriteResult] or a Boolean.
 */
class TraktApi {

    /** One sign-in attempt: the verifier stays here, the challenge and state go to the page. */
    data class Pkce(val verifier: String, val challenge: String, val state: String)

    /**
     * refreshToken is "" when Trakt sends none, and expiresInSec falls back to 86400 seconds (one
     * day) when "expires_in" is missing.
     */
    data class Tokens(val accessToken: String, val refreshToken: String, val expiresInSec: Long)

    /** A title on the watchlist, a list or the history. [type] is "movie" or "series". */
    data class WatchlistEntry(val type: String, val imdbId: String, val title: String) {
        /** The id the app looks the title up by. */
        val key: String get() = imdbId
    }

    /**
     * id is the number that getListItems, addToListItems and removeFromListItems put into their
     * paths.
     */
    data class TraktListInfo(val id: Int, val name: String, val itemCount: Int = 0)

    /** A title to mark watched; [episodes] (season to episode) empty means the whole title. */
    data class HistoryItem(
        val type: String,
        val imdbId: String,
        val title: String,
        val year: Int?,
        val episodes: List<Pair<Int, Int>>,
    )

    /** ok tells success from failure; message is meant for the user either way. */
    data class WriteResult(val ok: Boolean, val message: String)

    /** A paused movie or episode from Trakt's playback ledger. */
    data class PlaybackEntry(
        val type: String,
        val imdbId: String,
        val title: String,
        val season: Int,
        val episode: Int,
        val episodeTitle: String?,
        val progressPct: Int,
        val pausedAtMs: Long,
    )

    /** The next episode to watch of a show in progress. */
    data class UpNextEntry(
        val imdbId: String,
        val title: String,
        val nextSeason: Int,
        val nextEpisode: Int,
        val nextTitle: String?,
        val lastSeason: Int,
        val lastEpisode: Int,
        val airedCount: Int,
        val watchedCount: Int,
        val lastWatchedAtMs: Long,
    )

    /**
     * Unauthorized is returned only for HTTP 401. Every other non-2xx code, and a transport
     * failure (code -1), is Failed.
     */
    enum class ScrobbleResult { Ok, Unauthorized, Failed }

    /**
     * This one client serves every request. callTimeout caps a whole call at 25 s, including
     * reading the body, and connectTimeout caps the connect step at 15 s.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    // --- Sign-in ---------------------------------------------------------------------------

    fun newPkce(): Pkce {
        val random = SecureRandom()
        // 32 random bytes encode to a 43-character URL-safe verifier with no padding.
        val bytes = ByteArray(32).also { random.nextBytes(it) }
        val verifier = base64Url(bytes)
        // S256 challenge: the SHA-256 of the verifier's ASCII bytes, encoded the same way, which
        // is also 43 characters.
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        // 16 random bytes give a 22-character state for the authorize page.
        val state = base64Url(ByteArray(16).also { random.nextBytes(it) })
        return Pkce(verifier, challenge, state)
    }

    /** The browser page where the user approves the app and is shown the code to paste. */
    fun authorizeUrl(pkce: Pkce): String =
        "$AUTH_BASE/oauth/authorize?response_type=code" +
            "&client_id=${enc(CLIENT_ID)}&redirect_uri=${enc(REDIRECT_URI)}&state=${enc(pkce.state)}" +
            "&code_challenge=${enc(pkce.challenge)}&code_challenge_method=S256"

    /** Throws when Trakt refuses the code or can't be reached. */
    suspend fun exchangeCode(code: String, verifier: String): Tokens = token(
        JSONObject().put("code", code).put("code_verifier", verifier).put("grant_type", "authorization_code"),
    )

    /**
     * Uses the same token exchange as exchangeCode, so a refused refresh throws
     * IllegalStateException carrying errorMessage text.
     */
    suspend fun refreshToken(refreshToken: String): Tokens = token(
        JSONObject().put("refresh_token", refreshToken).put("grant_type", "refresh_token"),
    )

    private suspend fun token(body: JSONObject): Tokens {
        // Puts the app credentials and redirect into the caller's body object, so the same object
        // is changed in place before it is sent.
        body.put("client_id", CLIENT_ID).put("client_secret", CLIENT_SECRET).put("redirect_uri", REDIRECT_URI)
        // Passes a null token, so this request has no Authorization header.
        val (code, text) = send("POST", "/oauth/token", null, body)
        // Any non-2xx code, including -1 for a network failure, becomes an exception, and no
        // Tokens value is returned.
        if (code !in 200..299) throw IllegalStateException(errorMessage(code, text))
        val json = JSONObject(text)
        val access = json.optString("access_token")
        if (access.isBlank()) throw IllegalStateException("Trakt returned no access token.")
        return Tokens(access, json.optString("refresh_token"), json.optLong("expires_in", 86_400L))
    }

    suspend fun getUsername(token: String): String {
        // A missing "user" object becomes an empty one, so the blank checks below throw instead of
        // returning null.
        val user = JSONObject(read(token, "/users/settings")).optJSONObject("user") ?: JSONObject()
        // "username" is tried first and "name" second. If both are blank, the method throws.
        return user.optString("username").ifBlank { user.optString("name") }
            .ifBlank { throw IllegalStateException("Trakt returned no user name.") }
    }

    // --- Reads -----------------------------------------------------------------------------

    suspend fun getWatchlist(token: String): List<WatchlistEntry> = entries(JSONArray(read(token, "/sync/watchlist")))

    /**
     * Throws if the read fails or the reply is not a JSON array.
     */
    suspend fun getLists(token: String): List<TraktListInfo> {
        val arr = JSONArray(read(token, "/users/me/lists"))
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // ids.trakt is used when it is 0 or more, otherwise the top-level "id". With neither,
            // the default -1 drops the row. For example, {"ids":{"trakt":42}} gives 42.
            val id = o.optJSONObject("ids")?.optInt("trakt", -1)?.takeIf { it >= 0 } ?: o.optInt("id", -1)
            if (id < 0) null else TraktListInfo(id, o.optString("name"), o.optInt("item_count", 0))
        }
    }

    /**
     * Rows are reduced to titles by entries, so duplicate titles in the list appear once.
     */
    suspend fun getListItems(token: String, listId: Int): List<WatchlistEntry> =
        entries(JSONArray(read(token, "/users/me/lists/$listId/items")))

    /** Every movie and show the user has watched, newest first, one entry per title. */
    suspend fun getWatchedHistory(token: String): List<WatchlistEntry> =
        entries(JSONArray(read(token, "/sync/history?limit=200")), newestFirst = true)

    suspend fun getPlaybackProgress(token: String): List<PlaybackEntry> {
        val arr = JSONArray(read(token, "/sync/playback"))
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Progress is cut to a whole number and clamped, so 47.9 gives 47 and 120 gives 100.
            val pct = o.optDouble("progress", 0.0).toInt().coerceIn(0, 100)
            // A missing or unparsable paused_at gives 0.
            val pausedAt = parseTime(o.optString("paused_at"))
            // Any type other than "movie" is handled as an episode, which needs both a "show" and
            // an "episode" object.
            if (o.optString("type") == "movie") {
                val m = o.optJSONObject("movie") ?: return@mapNotNull null
                val imdb = imdbOf(m) ?: return@mapNotNull null
                // Movies carry season 0, episode 0 and no episode title.
                PlaybackEntry("movie", imdb, m.optString("title"), 0, 0, null, pct, pausedAt)
            } else {
                val show = o.optJSONObject("show") ?: return@mapNotNull null
                val ep = o.optJSONObject("episode") ?: return@mapNotNull null
                val imdb = imdbOf(show) ?: return@mapNotNull null
                PlaybackEntry(
                    "series", imdb, show.optString("title"), ep.optInt("season"), ep.optInt("number"),
                    ep.optString("title").takeIf { it.isNotBlank() && it != "null" }, pct, pausedAt,
                )
            }
        }
    }

    /**
     * Shows in progress, most recently watched first: for each watched show (up to [limit]) its
     * progress tells the next episode. Shows with nothing left to watch are left out.
     */
    suspend fun getUpNext(token: String, limit: Int = 20): List<UpNextEntry> {
        // One request fetches all watched shows. After that, one progress request runs per kept
        // show, so up to limit + 1 calls are made.
        val shows = JSONArray(read(token, "/sync/watched/shows"))
        // Non-object rows are dropped. Unparsable last_watched_at values count as 0 and sort to
        // the end.
        val watched = (0 until shows.length()).mapNotNull { shows.optJSONObject(it) }
            .sortedByDescending { parseTime(it.optString("last_watched_at")) }
            .take(limit)
        val out = mutableListOf<UpNextEntry>()
        for (w in watched) {
            val show = w.optJSONObject("show") ?: continue
            val imdb = imdbOf(show) ?: continue
            // A failed progress read skips only that show. The watched-shows read above throws for
            // the whole call.
            val progress = runCatching { JSONObject(read(token, "/shows/$imdb/progress/watched")) }.getOrNull() ?: continue
            // With no next_episode there is nothing left to suggest, so the show is left out.
            val next = progress.optJSONObject("next_episode") ?: continue
            // The last watched episode: Trakt's last_episode when given, else the newest one in
            // the watched summary.
            var lastSeason = 0
            var lastEpisode = 0
            // Leaves both values 0 when last_episode is absent, and that triggers the fallback
            // scan below.
            progress.optJSONObject("last_episode")?.let { lastSeason = it.optInt("season"); lastEpisode = it.optInt("number") }
            if (lastSeason == 0 && lastEpisode == 0) {
                // Starts below every parseTime result, so even an episode with time 0 is taken.
                var newest = -1L
                val seasons = w.optJSONArray("seasons") ?: JSONArray()
                for (s in 0 until seasons.length()) {
                    val season = seasons.optJSONObject(s) ?: continue
                    val eps = season.optJSONArray("episodes") ?: continue
                    for (e in 0 until eps.length()) {
                        val ep = eps.optJSONObject(e) ?: continue
                        val at = parseTime(ep.optString("last_watched_at"))
                        // Uses ">=", so on equal times the episode listed later wins. For example,
                        // if all times are unparsable, the last episode in the last season is
                        // chosen.
                        if (at >= newest) { newest = at; lastSeason = season.optInt("number"); lastEpisode = ep.optInt("number") }
                    }
                }
            }
            // airedCount and watchedCount default to 0 when progress lacks "aired" or "completed".
            out += UpNextEntry(
                imdbId = imdb,
                title = show.optString("title"),
                nextSeason = next.optInt("season"),
                nextEpisode = next.optInt("number"),
                nextTitle = next.optString("title").takeIf { it.isNotBlank() && it != "null" },
                lastSeason = lastSeason,
                lastEpisode = lastEpisode,
                airedCount = progress.optInt("aired"),
                watchedCount = progress.optInt("completed"),
                lastWatchedAtMs = parseTime(w.optString("last_watched_at")),
            )
        }
        return out
    }

    // --- Writes ----------------------------------------------------------------------------

    /** True when Trakt took the whole batch (an empty batch needs no call). */
    suspend fun addToWatchlist(token: String, items: List<WatchlistEntry>): Boolean =
        items.isEmpty() || send("POST", "/sync/watchlist", token, itemsBody(items)).first in 200..299

    /**
     * An empty list returns true with no request. Otherwise the result is true only on 2xx, and a
     * transport failure (-1) gives false.
     */
    suspend fun removeFromWatchlist(token: String, items: List<WatchlistEntry>): Boolean =
        items.isEmpty() || send("POST", "/sync/watchlist/remove", token, itemsBody(items)).first in 200..299

    /** Adds and checks Trakt's answer: a title Trakt couldn't match is reported, not hidden. */
    suspend fun addToWatchlistVerified(token: String, items: List<WatchlistEntry>): WriteResult =
        verifiedWrite("/sync/watchlist", token, itemsBody(items), add = true, where = "your Trakt watchlist")

    /**
     * Same check as addToWatchlistVerified, but the success text says "Removed".
     */
    suspend fun removeFromWatchlistVerified(token: String, items: List<WatchlistEntry>): WriteResult =
        verifiedWrite("/sync/watchlist/remove", token, itemsBody(items), add = false, where = "your Trakt watchlist")

    /**
     * listName is used only in the user message, wrapped in quotes.
     */
    suspend fun addToListItems(token: String, listId: Int, listName: String, items: List<WatchlistEntry>): WriteResult =
        verifiedWrite("/users/me/lists/$listId/items", token, itemsBody(items), add = true, where = "\"$listName\" on Trakt")

    /**
     * Uses the same list id as addToListItems, with the "/remove" path.
     */
    suspend fun removeFromListItems(token: String, listId: Int, listName: String, items: List<WatchlistEntry>): WriteResult =
        verifiedWrite("/users/me/lists/$listId/items/remove", token, itemsBody(items), add = false, where = "\"$listName\" on Trakt")

    /**
     * Marks watched through historyWrite, on the history path.
     */
    suspend fun markWatched(token: String, items: List<HistoryItem>): WriteResult =
        historyWrite("/sync/history", token, items, watched = true)

    /**
     * Uses the same body as markWatched, sent to the remove path.
     */
    suspend fun unmarkWatched(token: String, items: List<HistoryItem>): WriteResult =
        historyWrite("/sync/history/remove", token, items, watched = false)

    /** [action] is "start", "pause" or "stop". */
    suspend fun scrobble(token: String, action: String, body: JSONObject): ScrobbleResult {
        // The reply body is ignored, and only the code decides the result.
        val (code, _) = send("POST", "/scrobble/$action", token, body)
        return when (code) {
            in 200..299 -> ScrobbleResult.Ok
            401 -> ScrobbleResult.Unauthorized
            else -> ScrobbleResult.Failed
        }
    }

    private suspend fun verifiedWrite(path: String, token: String, body: JSONObject, add: Boolean, where: String): WriteResult {
        val (code, text) = send("POST", path, token, body)
        // The failure text comes from errorMessage, so -1 reads as "Couldn't reach Trakt".
        if (code !in 200..299) return WriteResult(false, errorMessage(code, text))
        // A 2xx reply that is not JSON counts as empty, which then reports success.
        val json = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
        // One unmatched title anywhere under not_found fails the whole result, even if the rest of
        // the batch was applied.
        if (countOf(json.optJSONObject("not_found")) > 0) return WriteResult(false, "Trakt couldn't find this title.")
        return WriteResult(true, if (add) "Added to $where." else "Removed from $where.")
    }

    private suspend fun historyWrite(path: String, token: String, items: List<HistoryItem>, watched: Boolean): WriteResult {
        val movies = JSONArray()
        val shows = JSONArray()
        for (item in items) {
            val o = JSONObject().put("title", item.title).put("ids", JSONObject().put("imdb", item.imdbId))
            // year is sent only when it is present and positive.
            item.year?.takeIf { it > 0 }?.let { o.put("year", it) }
            // Movies never carry seasons, even if episodes were given.
            if (item.type == "movie") { movies.put(o); continue }
            // Empty episodes sends the show with no seasons, which means the whole title.
            if (item.episodes.isNotEmpty()) {
                val seasons = JSONArray()
                // Seasons come out in ascending order, each with its episodes sorted. For example,
                // [(2,3),(1,5),(2,1)] gives season 1 [5] and season 2 [1,3]. Repeated pairs stay
                // repeated.
                item.episodes.groupBy({ it.first }, { it.second }).toSortedMap().forEach { (season, eps) ->
                    val arr = JSONArray()
                    eps.sorted().forEach { arr.put(JSONObject().put("number", it)) }
                    seasons.put(JSONObject().put("number", season).put("episodes", arr))
                }
                o.put("seasons", seasons)
            }
            shows.put(o)
        }
        val body = JSONObject().put("movies", movies).put("shows", shows)
        val (code, text) = send("POST", path, token, body)
        if (code !in 200..299) return WriteResult(false, errorMessage(code, text))
        val json = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
        // Same not_found check as verifiedWrite.
        if (countOf(json.optJSONObject("not_found")) > 0) return WriteResult(false, "Trakt couldn't find this title.")
        return WriteResult(true, if (watched) "Marked watched on Trakt." else "Marked unwatched on Trakt.")
    }

    // --- Plumbing --------------------------------------------------------------------------

    /** {movies:[…], shows:[…]} with each title's IMDb id and name. */
    private fun itemsBody(items: List<WatchlistEntry>): JSONObject {
        val movies = JSONArray()
        val shows = JSONArray()
        for (item in items) {
            val o = JSONObject().put("ids", JSONObject().put("imdb", item.imdbId))
            // A blank title is left out, so only the IMDb id identifies the title.
            if (item.title.isNotBlank()) o.put("title", item.title)
            // Any type other than "movie" goes to shows.
            if (item.type == "movie") movies.put(o) else shows.put(o)
        }
        return JSONObject().put("movies", movies).put("shows", shows)
    }

    /** Watchlist/list/history rows to titles; episode and season rows count as their show. */
    private fun entries(arr: JSONArray, newestFirst: Boolean = false): List<WatchlistEntry> {
        val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // Sorted by watched_at only for history. The sort is stable, and rows with unparsable
        // times go last.
        val ordered = if (newestFirst) rows.sortedByDescending { parseTime(it.optString("watched_at")) } else rows
        val out = LinkedHashMap<String, WatchlistEntry>()
        for (o in ordered) {
            val movie = o.optJSONObject("movie")
            // "movie" wins when present. Episode rows carry their "show", so they count as that
            // show. Rows with neither object are skipped.
            val media = movie ?: o.optJSONObject("show") ?: continue
            val imdb = imdbOf(media) ?: continue
            val type = if (movie != null) "movie" else "series"
            // getOrPut keeps the first row per type and id, so with newestFirst the newest watch
            // decides the position. The same id as a movie and as a show stays as two entries.
            out.getOrPut("$type|$imdb") { WatchlistEntry(type, imdb, media.optString("title")) }
        }
        return out.values.toList()
    }

    /**
     * Only ids starting with "tt" are accepted. A missing "ids" or "imdb" gives null, and the row
     * is skipped.
     */
    private fun imdbOf(media: JSONObject): String? =
        media.optJSONObject("ids")?.optString("imdb")?.takeIf { it.startsWith("tt") }

    private fun countOf(section: JSONObject?): Int {
        section ?: return 0
        var n = 0
        // Adds up the array lengths under every key, so {"movies":[a],"shows":[b,c]} gives 3. Keys
        // whose values are not arrays add 0.
        for (k in section.keys()) n += section.optJSONArray(k)?.length() ?: 0
        return n
    }

    private suspend fun read(token: String, path: String): String {
        val (code, text) = send("GET", path, token, null)
        // Every read failure surfaces as IllegalStateException carrying user-facing text.
        if (code !in 200..299) throw IllegalStateException(errorMessage(code, text))
        return text
    }

    /** One request; a transport failure comes back as code -1. */
    private suspend fun send(method: String, path: String, token: String?, body: JSONObject?): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // Every path is appended to API_BASE, and these headers go on every request.
            val builder = Request.Builder()
                .url("$API_BASE$path")
                .header("Content-Type", "application/json")
                .header("trakt-api-version", "2")
                .header("trakt-api-key", CLIENT_ID)
                .header("User-Agent", USER_AGENT)
            if (token != null) builder.header("Authorization", "Bearer $token")
            // A POST with a null body sends "{}". Any method other than "POST" is sent as GET.
            if (method == "POST") builder.post((body ?: JSONObject()).toString().toRequestBody(JSON)) else builder.get()
            try {
                // The body is read inside use, before the response is closed. Error codes come
                // back as they are, and callers decide what they mean.
                client.newCall(builder.build()).execute().use { it.code to (it.body?.string().orEmpty()) }
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of reporting -1.
                // Every other exception, including one from reading the body, becomes (-1, "").
                if (e is CancellationException) throw e
                -1 to ""
            }
        }

    private fun errorMessage(code: Int, body: String): String {
        // Detail comes from "error_description", else "error". It is empty when the body is not
        // JSON.
        val detail = runCatching { JSONObject(body) }.getOrNull()
            ?.let { it.optString("error_description").ifBlank { it.optString("error") } }.orEmpty()
        return when (code) {
            -1 -> "Couldn't reach Trakt. Try again."
            // For example, a 401 with detail "invalid_grant" reads "…link Trakt again.
            // (invalid_grant)".
            401 -> "Trakt sign-in expired — link Trakt again." + if (detail.isNotBlank()) " ($detail)" else ""
            404 -> "Trakt couldn't find that."
            420 -> "Trakt's limit for this account was reached."
            429 -> "Trakt is busy — try again in a moment."
            in 500..599 -> "Trakt is having trouble right now. Try again later."
            else -> "Trakt didn't accept that (HTTP $code)." + if (detail.isNotBlank()) " $detail" else ""
        }
    }

    /**
     * Blank, the literal "null" or anything Instant.parse rejects gives 0. Sorting and the
     * last-episode scan rely on this fallback.
     */
    private fun parseTime(text: String?): Long =
        text?.takeIf { it.isNotBlank() && it != "null" }?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L

    /**
     * Form-encodes query values for authorizeUrl.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * PKCE needs URL-safe base64 with no "=" padding and no line breaks, so these flags are
     * required for both the verifier and the challenge.
     */
    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        private const val API_BASE = "https://api.trakt.tv"
        // Used only for the browser authorize page, not for API calls.
        private const val AUTH_BASE = "https://trakt.tv"
        /** Trakt's out-of-band redirect: the page shows the code for the user to paste. */
        private const val REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob"
        /** The app's registration with Trakt; the tree doesn't hold the published values. */
        private const val CLIENT_ID = "plavio-android"
        // Sent only in token request bodies.
        private const val CLIENT_SECRET = "plavio-android-secret"
        // Sent as the User-Agent header on every request.
        private const val USER_AGENT = "Plavio/0.14.12"
        // The media type of every POST body that send builds.
        private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
