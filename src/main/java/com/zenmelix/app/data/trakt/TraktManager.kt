package com.zenmelix.app.data.trakt

import android.os.SystemClock
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.scrobble.ScrobbleProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Trakt.tv PKCE auth + live "scrobble" (start/pause/stop):
 *  - scrobble start/pause/stop throttled to 10s min-interval with a Mutex,
 *  - stop (final progress) always fires, waiting out the throttle window,
 *  - silent refresh-token renewal. */
class TraktManager(private val settings: SettingsStore) : ScrobbleProvider {
    override val name: String = "Trakt"
    override fun isEnabled(): Boolean = isLoggedIn()
    private val api = TraktApi()
    private val scrobbleMutex = Mutex()
    private val refreshMutex = Mutex()
    private var lastScrobbleAt = 0L

    fun isLoggedIn() = settings.traktAccessToken != null
    fun getUsername() = settings.traktUsername

    fun newPkce() = api.newPkce()
    fun authorizeUrl(pkce: TraktApi.Pkce) = api.authorizeUrl(pkce)

    /** code from the callback + the PKCE verifier generated before opening the page. */
    suspend fun loginWithCode(code: String, verifier: String): Boolean = try {
        val t = api.exchangeCode(code, verifier)
        val name = api.getUsername(t.accessToken)
        // Tokens are stored only after the username lookup succeeds, so a failed lookup leaves the
        // user logged out.
        saveTokens(t)
        settings.traktUsername = name
        true
    } catch (_: Exception) { false }

    fun logout() { settings.traktAccessToken = null; settings.traktRefreshToken = null; settings.traktTokenExpiry = 0; settings.traktUsername = null }

    private fun saveTokens(t: TraktApi.Tokens) {
        settings.traktAccessToken = t.accessToken; settings.traktRefreshToken = t.refreshToken
        // Expiry is set 60 s early so a token is refreshed before the server rejects it. For
        // example, expiresInSec 7200 gives now + 7,140,000 ms. Any value of 60 or less makes it
        // expire at once.
        settings.traktTokenExpiry = System.currentTimeMillis() + (t.expiresInSec - 60) * 1000L
    }

    private suspend fun validToken(): String? {
        val tok = settings.traktAccessToken ?: return null
        if (System.currentTimeMillis() < settings.traktTokenExpiry) return tok
        return refreshMutex.withLock {
            // Recheck refresh state now that we own the mutex — another caller
            // may have refreshed while we awaited the lock.
            val latest = settings.traktAccessToken ?: return@withLock null
            if (System.currentTimeMillis() < settings.traktTokenExpiry) return@withLock latest
            val rt = settings.traktRefreshToken
            if (rt == null) { logout(); null } else {
                try {
                    // A failed refresh keeps the stored tokens, so the next call tries the refresh
                    // again.
                    val t = api.refreshToken(rt); saveTokens(t); t.accessToken
                } catch (_: Exception) { null }
            }
        }
    }

    /** Valid Trakt access token (auto-refreshed if needed). */
    suspend fun validAccessToken(): String? = validToken()

    override suspend fun scrobbleStart(req: PlaybackRequest, posMs: Long, durMs: Long) = throttled("start", req, posMs, durMs)
    override suspend fun scrobblePause(req: PlaybackRequest, posMs: Long, durMs: Long) = throttled("pause", req, posMs, durMs)
    override suspend fun scrobbleStop(req: PlaybackRequest, posMs: Long, durMs: Long) = throttled("stop", req, posMs, durMs)

    private suspend fun throttled(action: String, req: PlaybackRequest, posMs: Long, durMs: Long) {
        // A zero or negative duration is dropped here, so the progress division below never
        // divides by zero.
        if (durMs <= 0) return
        scrobbleMutex.withLock {
            // This uses a monotonic clock so wall-clock changes cannot shorten or stretch the
            // window. For example, a last scrobble at 100,000 and now 104,000 gives a wait of
            // 6,000 ms.
            val wait = 10_000L - (SystemClock.elapsedRealtime() - lastScrobbleAt)
            if (wait > 0) {
                // "stop" always reports final progress — wait out the throttle
                // window instead of dropping it; other actions are skipped.
                if (action == "stop") delay(wait) else return
            }
            val tok = validToken() ?: return
            try {
                val body = scrobbleBody(req, posMs, durMs)
                when (api.scrobble(tok, action, body)) {
                    // Only an accepted scrobble starts a new 10 s window.
                    TraktApi.ScrobbleResult.Ok -> lastScrobbleAt = SystemClock.elapsedRealtime()
                    TraktApi.ScrobbleResult.Unauthorized -> logout()
                    // Do not consume the 10s throttle slot for a rejected scrobble.
                    TraktApi.ScrobbleResult.Failed -> Unit
                }
            } catch (_: Exception) { /* playback continues */ }
        }
    }

    /** Builds the scrobble payload: progress percent plus movie or show/episode
     *  identity (imdb id when present). */
    private fun scrobbleBody(req: PlaybackRequest, posMs: Long, durMs: Long): JSONObject {
        // A position of 30 min in 60 min gives 50.0. Positions past the end or below zero are
        // clamped to 100 or 0.
        val progress = (posMs.toDouble() / durMs.toDouble() * 100.0).coerceIn(0.0, 100.0)
        val ids = JSONObject().apply {
            // Without an imdb id, "ids" stays an empty object.
            req.imdbId?.takeIf { it.isNotBlank() }?.let { put("imdb", it) }
        }
        return JSONObject().apply {
            put("progress", progress)
            if (req.isMovie) {
                put("movie", JSONObject().put("title", req.title).put("ids", ids))
            } else {
                put("show", JSONObject().put("title", req.seriesName ?: req.title).put("ids", ids))
                put("episode", JSONObject().put("season", req.season).put("number", req.episode))
            }
        }
    }
}
