package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.data.simkl.SimklManager
import com.zenmelix.app.data.trakt.TraktApi
import com.zenmelix.app.data.trakt.TraktManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(private val db: AppDatabase) {
    private val api = StremioApi()


    companion object

    // ── Followed series ──────────────────────────────────────────────────────

    /**
     * The series the user "follows": own watchlist, plus Trakt watchlist + Up Next and
     * Simkl Watching/Planning, status entries and custom lists, deduped by id.
     * The result is cached for five minutes.
     */
    @Volatile private var followedSeriesCache: Pair<Long, List<FollowedSeries>>? = null

    suspend fun followedSeries(): List<FollowedSeries> = withContext(Dispatchers.IO) {
        // Read once into a local so the check and the returned list come from the same snapshot;
        // the window is 300,000 ms.
        val cached = followedSeriesCache
        if (cached != null && System.currentTimeMillis() - cached.first < 5 * 60 * 1000L) {
            return@withContext cached.second
        }

        // Insertion order is kept and the first source to add an id wins, so the own watchlist's
        // addonId and name survive over later entries, which pass an empty addonId.
        val out = LinkedHashMap<String, FollowedSeries>()
        fun add(id: String, addonId: String, name: String) {
            if (id.isNotBlank() && id !in out) out[id] = FollowedSeries(id, addonId, name)
        }

        // Each source is wrapped so a failing DAO or network call adds nothing instead of failing
        // the whole list.
        runCatching { db.watchlistDao().getAll() }.getOrDefault(emptyList())
            .filter { it.type == "series" }.forEach { add(it.metaId, it.addonId, it.name) }

        val trackingWrites = trackingWrites()
        runCatching { trackingWrites.traktWatchlist() }.getOrDefault(emptyList())
            .filter { it.type == "series" }.forEach { add(it.imdbId, "", it.title) }

        // A missing token or token error skips this source.
        runCatching { TraktManager(settings).validAccessToken() }.getOrNull()?.let { tok ->
            runCatching { TraktApi().getUpNext(tok, 50) }.getOrDefault(emptyList())
                .forEach { add(it.imdbId, "", it.title) }
        }

        runCatching { SimklManager(settings).validAccessToken() }.getOrNull()?.let { tok ->
            val simkl = SimklApi()
            runCatching { simkl.getPlanToWatch(tok) }.getOrDefault(emptyList())
                .filter { it.type == "series" }.forEach { add(it.imdbId, "", it.title) }
            runCatching { simkl.getWatching(tok) }.getOrDefault(emptyList())
                .forEach { add(it.imdbId, "", it.title) }
        }

        // Simkl titles with a status (the status-sync table) plus user-created lists.
        runCatching { trackingWrites.simklAllWithStatus() }.getOrDefault(emptyList())
            .filter { it.type == "series" }.forEach { add(it.imdbId, "", it.title) }
        runCatching { trackingWrites.simklCustomLists() }.getOrDefault(emptyList()).forEach { list ->
            runCatching { trackingWrites.simklCustomListItems(list.id) }.getOrDefault(emptyList())
                .filter { it.type == "series" }.forEach { add(it.imdbId, "", it.title) }
        }

        val result = out.values.toList()
        // An empty result is cached too, so no source is retried until the window passes.
        followedSeriesCache = System.currentTimeMillis() to result
        result
    }

}
