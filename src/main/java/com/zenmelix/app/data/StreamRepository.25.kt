package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.data.simkl.SimklManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    private val api: StremioApi,
    private val db: AppDatabase,
) {
    val settings = SettingsStore(db)

    /** Time of the last followed-movies lookup and its result. */
    @Volatile
    private var followedMoviesCache: Pair<Long, List<FollowedSeries>>? = null

    suspend fun followedMovies(): List<FollowedSeries> = withContext(Dispatchers.IO) {
        // Read the volatile field once so the check and the returned list come from the same
        // snapshot.
        val cachePair = followedMoviesCache
        if (cachePair != null && System.currentTimeMillis() - cachePair.first < FOLLOWED_CACHE_TTL_MS) {
            return@withContext cachePair.second
        }

        val out = LinkedHashMap<String, FollowedSeries>()
        fun add(metaId: String, addonId: String, name: String) {
            // putIfAbsent keeps the first entry per metaId, so source order decides which addonId
            // and name survive; local watchlist items keep their addonId. Blank ids are dropped.
            if (metaId.isNotBlank() && out.putIfAbsent(metaId, FollowedSeries(metaId, addonId, name)) == null) Unit
        }
        // Local watchlist (movies)
        runCatching { db.watchlistDao().getAll() }.getOrDefault(emptyList())
            .filter { it.type == "movie" }
            .forEach { add(it.metaId, it.addonId, it.name) }
        // Trakt watchlist + Simkl plan-to-watch, status and custom lists (movies)
        val writes = trackingWrites()
        // Each source is wrapped separately, so a failing source adds nothing instead of failing
        // the whole lookup.
        runCatching { writes.traktWatchlist() }.getOrDefault(emptyList())
            .filter { it.type == "movie" }.forEach { add(it.imdbId, "", it.title) }
        val simklToken = runCatching { SimklManager(settings).validAccessToken() }.getOrNull()
        if (simklToken != null) {
            runCatching { SimklApi().getPlanToWatch(simklToken) }.getOrDefault(emptyList())
                .filter { it.type == "movie" }.forEach { add(it.imdbId, "", it.title) }
        }
        runCatching { writes.simklAllWithStatus() }.getOrDefault(emptyList())
            .filter { it.type == "movie" }.forEach { add(it.imdbId, "", it.title) }
        // A failing custom list skips only that list's items.
        runCatching { writes.simklCustomLists() }.getOrDefault(emptyList()).forEach { info ->
            runCatching { writes.simklCustomListItems(info.id) }.getOrDefault(emptyList())
                .filter { it.type == "movie" }.forEach { add(it.imdbId, "", it.title) }
        }
        val result = out.values.toList()
        followedMoviesCache = System.currentTimeMillis() to result
        result
    }

    /** Marks an episode watched or unwatched in the local history store. */
    suspend fun setLocalWatched(metaId: String, season: Int, episode: Int, watched: Boolean) =
        withContext(Dispatchers.IO) {
            if (watched) {
                db.episodeHistoryDao().markWatched(com.zenmelix.app.data.db.EpisodeHistoryEntity(metaId, season, episode))
            } else {
                db.episodeHistoryDao().delete(metaId, season, episode)
            }
            // Returns Unit whatever the DAO calls return.
            Unit
        }

    /**
     * addon name → its logo URL, from the user's enabled installed addons.
     * Addons without a logo are left out.
     */
    suspend fun addonLogosByName(): Map<String, String> = withContext(Dispatchers.IO) {
        enabledAddons()
            .filter { it.logoUrl.isNotBlank() }
            .associate { it.name to it.logoUrl }
    }

    /** Whether a library-sync backend is linked. */
    fun librarySyncLinked(): Boolean = LibrarySyncManager(db, settings).isLinked()

    companion object {
        // 300,000 ms is 5 minutes.
        private const val FOLLOWED_CACHE_TTL_MS = 300_000L
    }
}
