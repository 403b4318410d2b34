package com.zenmelix.app.data

import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.data.simkl.SimklManager
import com.zenmelix.app.data.trakt.TraktApi
import com.zenmelix.app.data.trakt.TraktManager

/**
 * Reads and writes the user's tracking data (watched state, watchlists, lists) on the connected
 * services — Trakt, Simkl, and MDBList.
 */
class TrackingWrites(private val settings: SettingsStore) {

    private val traktApi = TraktApi()
    private val traktManager = TraktManager(settings)
    private val simklApi = SimklApi()
    private val simklManager = SimklManager(settings)

    val traktLinked: Boolean get() = !settings.traktAccessToken.isNullOrBlank()
    val simklLinked: Boolean get() = !settings.simklToken.isNullOrBlank()
    val mdbLinked: Boolean get() = settings.mdblistApiKey != null
    val mdbApi: MdbListApi? get() = settings.mdblistApiKey?.let { MdbListApi(it) }

    /** Only IMDb ids ("tt…") can be filed on the services. */
    private fun imdbOf(metaId: String): String? = metaId.takeIf { it.startsWith("tt") }

    private fun noImdb(service: String) =
        Outcome(false, "This title has no IMDb id, so $service can't file it yet.")

    /** Valid Trakt access token, or null when Trakt isn't linked / the session is dead. */
    private suspend fun traktToken(): String? {
        if (!traktLinked) return null
        // A refresh that throws is treated like an unlinked account, so callers can't tell a dead
        // session from no link.
        return runCatching { traktManager.validAccessToken() }.getOrNull()
    }

    /** Map a Simkl write result to an Outcome, clearing the local session if the token is dead. */
    private fun simklOutcome(result: SimklApi.WriteResult): Outcome {
        // Clearing the token here makes simklLinked false from now on, so later Simkl calls report
        // "isn't linked" until the user links again.
        if (result.authFailed) {
            settings.simklUsername = null; settings.simklToken = null
            settings.simklRefreshToken = null; settings.simklTokenIssuedAt = 0L
        }
        return Outcome(result.ok, result.message)
    }

    /**
     * Runs a Simkl write with a valid access token. If the token is rejected, it is refreshed
     * and the call retried once.
     */
    private suspend fun simklWrite(block: suspend (token: String) -> SimklApi.WriteResult): Outcome {
        val token = simklManager.validAccessToken()
            ?: return Outcome(false, "Simkl isn't linked.")
        // A thrown error is reported as unreachable and leaves the stored session untouched.
        val first = runCatching { block(token) }
            .getOrElse { return Outcome(false, "Couldn't reach Simkl. Try again.") }
        // Only a rejected token triggers the refresh; any other failure, including authFailed,
        // goes straight to the caller.
        if (!first.tokenRejected) return simklOutcome(first)

        // The token was rejected: refresh it and retry once with the fresh bearer.
        val fresh = runCatching { simklManager.refreshStoredToken() }.getOrNull()
        // A refresh that fails or hands back the same bearer would be rejected again, so the first
        // result is reported instead, and its authFailed flag can still clear the session.
        if (fresh == null || fresh == token) return simklOutcome(first)
        val retried = runCatching { block(fresh) }
            .getOrElse { return Outcome(false, "Couldn't reach Simkl. Try again.") }
        return simklOutcome(retried)
    }

    /** Where this title sits on the user's Simkl list, or null when absent / unknown. */
    suspend fun simklStatusOf(type: String, metaId: String): String? {
        val token = simklManager.validAccessToken() ?: return null
        val imdbId = imdbOf(metaId) ?: return null
        val all = runCatching { simklApi.getAllItemsWithStatus(token) }.getOrNull() ?: return null
        // Both type and IMDb id must match; the first matching entry wins.
        return all.firstOrNull { it.type == type && it.imdbId == imdbId }?.status
    }

    /** File this title under a Simkl status. */
    suspend fun simklSetStatus(
        type: String, metaId: String, title: String, status: String, year: Int = 0
    ): Outcome {
        // The link check comes before the id check, so an unlinked user sees "isn't linked" even
        // for titles without an IMDb id.
        if (!simklLinked) return Outcome(false, "Simkl isn't linked.")
        val imdbId = imdbOf(metaId) ?: return noImdb("Simkl")
        return simklWrite { token ->
            val item = SimklApi.ListEntry(type, imdbId, title, year)
            simklApi.setStatus(token, listOf(item), status)
        }
    }

    /** Remove this title from the user's Simkl library entirely. */
    suspend fun simklRemove(type: String, metaId: String, title: String, year: Int = 0): Outcome {
        if (!simklLinked) return Outcome(false, "Simkl isn't linked.")
        val imdbId = imdbOf(metaId) ?: return noImdb("Simkl")
        return simklWrite { token ->
            val item = SimklApi.ListEntry(type, imdbId, title, year)
            simklApi.removeFromLibrary(token, listOf(item))
        }
    }

    /** Every Simkl item the user has in any status. Null when unlinked/failed. */
    suspend fun simklAllWithStatus(): List<SimklApi.StatusEntry>? {
        val token = simklManager.validAccessToken() ?: return null
        return runCatching { simklApi.getAllItemsWithStatus(token) }.getOrNull()
    }

    /** Simkl's user-created lists. Null when unlinked/failed. */
    suspend fun simklCustomLists(): List<SimklApi.CustomListInfo>? {
        val token = simklManager.validAccessToken() ?: return null
        return runCatching { simklApi.getCustomLists(token) }.getOrNull()
    }

    /** The items in one Simkl custom list. Null when unlinked/failed. */
    suspend fun simklCustomListItems(listId: Long): List<SimklApi.ListEntry>? {
        val token = simklManager.validAccessToken() ?: return null
        return runCatching { simklApi.getCustomListItems(token, listId) }.getOrNull()
    }

    /** The user's own Trakt lists, or null when Trakt isn't linked / the session is dead. */
    suspend fun traktLists(): List<TraktApi.TraktListInfo>? {
        val token = traktToken() ?: return null
        return runCatching { traktApi.getLists(token) }.getOrNull()
    }

    /** Is this title on the user's Trakt watchlist? Null when Trakt isn't linked or unreadable. */
    suspend fun traktInWatchlist(type: String, metaId: String): Boolean? {
        val token = traktToken() ?: return null
        val imdbId = imdbOf(metaId) ?: return null
        val all = runCatching { traktApi.getWatchlist(token) }.getOrNull() ?: return null
        // A readable watchlist without this title gives false, not null.
        return all.any { it.type == type && it.imdbId == imdbId }
    }

    /**
     * The subset of [lists] that already contain this title, as Trakt list ids.
     * Null when Trakt isn't linked or unreadable.
     */
    suspend fun traktListsContaining(
        type: String, metaId: String, lists: List<TraktApi.TraktListInfo>,
    ): Set<Int>? {
        val token = traktToken() ?: return null
        val imdbId = imdbOf(metaId) ?: return null
        // An empty [lists] gives an empty set, not null.
        val inLists = mutableSetOf<Int>()
        for (list in lists) {
            val items = runCatching { traktApi.getListItems(token, list.id) }.getOrNull()
                ?: return null // any unreadable list → can't claim coverage
            if (items.any { it.type == type && it.imdbId == imdbId }) inLists.add(list.id)
        }
        return inLists
    }

    /** Items in one of the user's Trakt lists. Null when unlinked/failed. */
    suspend fun traktListItems(listId: Int): List<TraktApi.WatchlistEntry>? {
        val token = traktToken() ?: return null
        return runCatching { traktApi.getListItems(token, listId) }.getOrNull()
    }

    /** The Trakt watchlist. Null when unlinked/failed. */
    suspend fun traktWatchlist(): List<TraktApi.WatchlistEntry>? {
        val token = traktToken() ?: return null
        return runCatching { traktApi.getWatchlist(token) }.getOrNull()
    }

    /** The user's Trakt watched history. Null when Trakt isn't linked or the read failed. */
    suspend fun traktWatchedHistory(): List<TraktApi.WatchlistEntry>? {
        val token = traktToken() ?: return null
        return runCatching { traktApi.getWatchedHistory(token) }.getOrNull()
    }

    /** Add (or remove) this title on Trakt's watchlist. */
    suspend fun traktToggleWatchlist(type: String, metaId: String, title: String, add: Boolean): Outcome {
        val token = traktToken() ?: return Outcome(false, "Trakt isn't linked.")
        val imdbId = imdbOf(metaId) ?: return noImdb("Trakt")
        val item = TraktApi.WatchlistEntry(type, imdbId, title)
        // The thrown-error case returns from the whole function, so result is only used after a
        // completed call.
        val result = runCatching {
            if (add) traktApi.addToWatchlistVerified(token, listOf(item))
            else traktApi.removeFromWatchlistVerified(token, listOf(item))
        }.getOrElse { return Outcome(false, "Couldn't reach Trakt. Try again.") }
        return Outcome(result.ok, result.message)
    }

    /** Add (or remove) this title on one of the user's Trakt lists. */
    suspend fun traktToggleList(
        list: TraktApi.TraktListInfo, type: String, metaId: String, title: String, add: Boolean,
    ): Outcome {
        val token = traktToken() ?: return Outcome(false, "Trakt isn't linked.")
        val imdbId = imdbOf(metaId) ?: return noImdb("Trakt")
        val item = TraktApi.WatchlistEntry(type, imdbId, title)
        val result = runCatching {
            if (add) traktApi.addToListItems(token, list.id, list.name, listOf(item))
            else traktApi.removeFromListItems(token, list.id, list.name, listOf(item))
        }.getOrElse { return Outcome(false, "Couldn't reach Trakt. Try again.") }
        return Outcome(result.ok, result.message)
    }

    /**
     * Mark watched/unwatched on every linked service (Trakt, Simkl); returns one outcome per
     * service written.
     */
    suspend fun markWatched(
        type: String, metaId: String, title: String, year: Int?,
        episodes: List<Pair<Int, Int>>, watched: Boolean,
    ): List<Outcome> {
        val results = mutableListOf<Outcome>()
        val imdbId = imdbOf(metaId)
        // With no IMDb id nothing is written; one shared failure is returned if any service is
        // linked, else an empty list.
        if (imdbId == null) {
            if (traktLinked || simklLinked) {
                results += Outcome(
                    false,
                    "This title has no IMDb id, so it can't be marked on Trakt/Simkl yet."
                )
            }
            return results
        }
        // When Trakt is linked but its session can't be refreshed, Trakt is skipped and adds no
        // outcome to the list.
        traktToken()?.let { token ->
            val history = TraktApi.HistoryItem(type, imdbId, title, year, episodes)
            val r = runCatching {
                if (watched) traktApi.markWatched(token, listOf(history))
                else traktApi.unmarkWatched(token, listOf(history))
            }.getOrElse { TraktApi.WriteResult(false, "Couldn't reach Trakt. Try again.") }
            results += Outcome(r.ok, r.message)
        }
        // This checks only that a token is stored; if no valid token can be got, simklWrite adds
        // an "isn't linked" outcome.
        if (simklLinked) {
            val history = SimklApi.HistoryItem(type, imdbId, title, episodes)
            results += simklWrite { token ->
                if (watched) simklApi.markWatched(token, listOf(history))
                else simklApi.unmarkWatched(token, listOf(history))
            }
        }
        return results
    }

    /**
     * ok tells success from failure; message is text meant for the user in either case.
     */
    data class Outcome(val ok: Boolean, val message: String)
}
