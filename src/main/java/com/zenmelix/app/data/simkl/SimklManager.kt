package com.zenmelix.app.data.simkl

import android.os.SystemClock
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.scrobble.ScrobbleProvider
import java.net.URLDecoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Minimum gap kept between successful scrobble requests. */
private const val MIN_SCROBBLE_INTERVAL_MS = 21_000L

/**
 * Glues the [SimklApi] to the [SettingsStore] and acts as a [ScrobbleProvider].
 *
 * Login flow = the manual-code PKCE dance:
 *   val pkce = manager.newPkce()
 *   open manager.authorizeUrl(pkce) in the browser
 *   user pastes the redirect/code back -> [codeFromPaste] normalises it
 *   manager.loginWithCode(code, pkce.verifier)
 *
 * Scrobble calls always swallow failures. [scrobbleMutex] serialises them and
 * keeps a floor of [MIN_SCROBBLE_INTERVAL_MS] between successful requests.
 * [lastScrobbleAt] is recorded from [SystemClock.elapsedRealtime], so a
 * wall-clock change can't warp the floor.
 *
 * Stop calls wait for the floor to elapse instead of being dropped; only
 * start/pause are dropped when rate-limited.
 * [refreshMutex]/[refreshStoredToken] stop two concurrent calls racing the
 * refresh token.
 */
class SimklManager(private val settings: SettingsStore) : ScrobbleProvider {

    override val name: String = ""
    override fun isEnabled(): Boolean = isLoggedIn()

    private val api = SimklApi()

    /** Serialises scrobble POSTs and the [lastScrobbleAt] read-decide-record, so
     *  two in-flight scrobbles can't both read a stale timestamp. Held across the
     *  network call. */
    private val scrobbleMutex = Mutex()

    private var lastScrobbleAt = 0L

    /** Serialises [refreshStoredToken] so two concurrent calls can't both spend
     *  the refresh token. */
    private val refreshMutex = Mutex()

    fun isLoggedIn(): Boolean = settings.simklToken != null
    fun getUsername(): String? = settings.simklUsername

    // --- OAuth dance ---------------------------------------------------------

    fun newPkce(): SimklApi.Pkce = api.newPkce()

    fun authorizeUrl(pkce: SimklApi.Pkce): String = api.authorizeUrl(pkce)

    sealed interface LoginOutcome {
        data object Ok : LoginOutcome {
            override fun toString(): String = ""
        }
        data object NetworkError : LoginOutcome
        data class SimklError(val message: String) : LoginOutcome
    }

    /**
     * Exchange [code] (from the user's paste) for a token via Simkl, fetch the
     * username, persist the login. Network/Simkl failures of the exchange are
     * reported via [LoginOutcome] rather than thrown, so the UI can surface them.
     */
    suspend fun loginWithCode(code: String, verifier: String): LoginOutcome {
        val tokens = try {
            api.exchangeCode(code, verifier)
        } catch (e: SimklApi.AuthException) {
            return LoginOutcome.SimklError(e.message ?: "Simkl refused the code.")
        } catch (e: Exception) {
            return LoginOutcome.NetworkError
        }
        val username = fetchUsername(tokens.accessToken)
        saveLogin(tokens, username)
        return LoginOutcome.Ok
    }

    /** What [codeFromPaste] resolves the user's paste to. */
    sealed interface PastedCode {
        data class Code(val value: String) : PastedCode
        data object Empty : PastedCode
        /** A pasted redirect URL whose `state` doesn't match ours. Named so the UI
         *  can say exactly that instead of a generic "looks wrong". */
        data object StateMismatch : PastedCode
    }

    /**
     * Normalise the user's paste into the authorization code. Accepts either the
     * bare `code` or a whole redirect URL, in which case the `code` is dug out of
     * its query string.
     *
     * When given the redirect form we also check its `state` against the
     * [expectedState] we generated for this attempt; a mismatched state gets
     * named instead of a generic "looks wrong". A redirect without a `state` is
     * accepted unverified (the exchange still validates the code).
     */
    fun codeFromPaste(pasted: String, expectedState: String): PastedCode {
        val trimmed = pasted.trim()
        if (trimmed.isEmpty()) return PastedCode.Empty
        if (!trimmed.contains("code=")) return PastedCode.Code(trimmed) // bare code

        // Pull the key=value pairs out of the query string (anything after '?', or
        // the whole thing if there's no '?'). Parts that fail to decode stay raw.
        val query = trimmed.substringAfter('?', trimmed).split('#', '&')
        val params = query.mapNotNull { kv ->
            val parts = kv.split('=', limit = 2)
            if (parts.size != 2) null else
                runCatching { URLDecoder.decode(parts[0], "UTF-8") }.getOrDefault(parts[0]) to
                    runCatching { URLDecoder.decode(parts[1], "UTF-8") }.getOrDefault(parts[1])
        }.toMap()

        params["state"]?.let { pastedState ->
            if (pastedState != expectedState) return PastedCode.StateMismatch
        }
        params["code"]?.takeIf { it.isNotBlank() }?.let { return PastedCode.Code(it) }
        return PastedCode.Empty
    }

    fun saveLogin(tokens: SimklApi.Tokens, username: String?) {
        settings.simklToken = tokens.accessToken
        settings.simklRefreshToken = tokens.refreshToken
        settings.simklTokenIssuedAt = System.currentTimeMillis()
        settings.simklUsername = username
    }

    fun logout() {
        settings.simklToken = null
        settings.simklRefreshToken = null
        settings.simklTokenIssuedAt = 0L
        settings.simklUsername = null
    }

    /** Returns the stored access token; if it's older than [STALE_AFTER_MS], try
     *  to refresh it via [refreshStoredToken] and return the fresh one. A token
     *  without an issue timestamp is returned as is. Falls back to the stored
     *  token if there's no refresh token or the refresh call fails.
     *  @see refreshStoredToken
     */
    suspend fun validAccessToken(): String? {
        val token = settings.simklToken ?: return null
        if (token.isBlank()) return null
        val issuedAt = settings.simklTokenIssuedAt
        val stale = issuedAt > 0L && (System.currentTimeMillis() - issuedAt) > STALE_AFTER_MS
        if (!stale) return token
        return refreshStoredToken() ?: token
    }

    /** Exchange the stored refresh token for a new access token and persist it.
     *  Returns `null` if there's no refresh token or the refresh call fails, and
     *  the stored token if it was issued within [FRESH_ENOUGH_MS].
     *  @see validAccessToken @see FRESH_ENOUGH_MS @see STALE_AFTER_MS @see refreshMutex*/
    suspend fun refreshStoredToken(): String? = refreshMutex.withLock {
        // Another caller may have refreshed while we waited — don't spend the
        // refresh token a second time.
        val issuedAt = settings.simklTokenIssuedAt
        if (issuedAt > 0 && (System.currentTimeMillis() - issuedAt) < FRESH_ENOUGH_MS) {
            return@withLock settings.simklToken?.takeIf { it.isNotBlank() }
        }
        val refresh = settings.simklRefreshToken ?: return@withLock null
        if (refresh.isBlank()) return@withLock null
        val tokens = try { api.refreshAccessToken(refresh) } catch (e: Exception) { return@withLock null }
        settings.simklToken = tokens.accessToken
        if (!tokens.refreshToken.isNullOrBlank()) settings.simklRefreshToken = tokens.refreshToken
        settings.simklTokenIssuedAt = System.currentTimeMillis()
        tokens.accessToken
    }

    suspend fun fetchUsername(token: String): String? =
        try { api.getUsername(token) } catch (e: Exception) { null }

    // --- ScrobbleProvider ----------------------------------------------------

    override suspend fun scrobbleStart(req: PlaybackRequest, posMs: Long, durMs: Long) =
        throttled("start", req, posMs, durMs)

    override suspend fun scrobblePause(req: PlaybackRequest, posMs: Long, durMs: Long) =
        throttled("pause", req, posMs, durMs)

    override suspend fun scrobbleStop(req: PlaybackRequest, posMs: Long, durMs: Long) =
        throttled("stop", req, posMs, durMs)

    /**
     * The only place we gate. Keeps [MIN_SCROBBLE_INTERVAL_MS] between requests,
     * serialised under [scrobbleMutex] so concurrent callers can't both read a
     * stale [lastScrobbleAt]. Clock is [SystemClock.elapsedRealtime] (immune to
     * wall-clock changes). [lastScrobbleAt] is only recorded after a successful
     * call.
     *
     * Delivery strategy differs by action:
     *  - start and pause are dropped when rate-limited.
     *  - stop waits for the floor to elapse, then is sent. The mutex keeps any
     *    other scrobble queued behind the wait.
     */
    private suspend fun throttled(action: String, req: PlaybackRequest, posMs: Long, durMs: Long) {
        val token = validAccessToken() ?: return
        if (durMs <= 0) return // can't compute progress
        scrobbleMutex.withLock {
            val now = SystemClock.elapsedRealtime()
            val wait = MIN_SCROBBLE_INTERVAL_MS - (now - lastScrobbleAt)
            if (wait > 0) {
                if (action != "stop") return@withLock
                delay(wait)
            }
            try {
                if (api.scrobble(token, action, scrobbleBody(req, posMs, durMs))) {
                    lastScrobbleAt = SystemClock.elapsedRealtime()
                }
            } catch (e: Exception) { /* fire and forget */ }
        }
    }

    private fun scrobbleBody(req: PlaybackRequest, posMs: Long, durMs: Long): JSONObject {
        val progress = (posMs.toDouble() / durMs * 100.0).coerceIn(0.0, 100.0)
        val ids = JSONObject().apply { req.imdbId?.takeIf { it.isNotBlank() }?.let { put("", it) } }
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

    private companion object {
        /** A token issued this recently is treated as fresh, so a caller that
         *  waited on [refreshMutex] doesn't spend the refresh token again. */
        private const val FRESH_ENOUGH_MS = 60_000L

        /** We don't get an expiry back, so treat a token older than this (6 days)
         *  as stale and proactively refresh. */
        private const val STALE_AFTER_MS = 518_400_000L
    }
}
