package com.zenmelix.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.first

import com.zenmelix.app.data.MdbListApi
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.TrackingWrites
import com.zenmelix.app.data.trakt.TraktApi

/** Tracking state for a single item: Simkl status, Trakt watchlist/lists and MDBList list membership. */
class TrackingUiState(val writes: TrackingWrites, val type: String, val metaId: String,
                      val title: String, val year: Int?,
                      val repository: StreamRepository, val addonId: String = "", val poster: String? = null) {
    var simklStatus by mutableStateOf<String?>(null)
    var traktInWatchlist by mutableStateOf<Boolean?>(null)
    var traktLists by mutableStateOf<List<TraktApi.TraktListInfo>>(emptyList())
    var traktContaining by mutableStateOf<Set<Int>>(emptySet())
    var mdbLists by mutableStateOf<List<MdbListApi.MdbListInfo>>(emptyList())
    var mdbContaining by mutableStateOf<Set<String>>(emptySet())
    var busy by mutableStateOf(false)
    var loaded by mutableStateOf(false)
    var lastOutcome by mutableStateOf<TrackingWrites.Outcome?>(null)

    suspend fun load() {
        runCatching { LibraryAutoTriggers.load(repository.settings) }
        if (writes.simklLinked) simklStatus = writes.simklStatusOf(type, metaId)
        if (writes.traktLinked) {
            traktInWatchlist = writes.traktInWatchlist(type, metaId)
            val lists = writes.traktLists()
            // A null result keeps the previous Trakt lists; a null membership result counts as
            // none.
            if (lists != null) {
                traktLists = lists
                traktContaining = writes.traktListsContaining(type, metaId, lists) ?: emptySet()
            }
        }
        val mdb = writes.mdbApi
        if (mdb != null) {
            // Any failure fetching lists leaves earlier mdbLists and mdbContaining unchanged.
            val lists = runCatching { mdb.lists() }.getOrNull()
            if (lists != null) {
                mdbLists = lists
                // Walk the first 10 of the user's lists and flag the ones that contain this item.
                val containing = LinkedHashSet<String>()
                for (l in lists.take(10)) {
                    // A list whose items fail to load is skipped, so one bad list leaves the
                    // others' membership intact.
                    val items = runCatching { mdb.listItems(l.id) }.getOrNull() ?: continue
                    if (items.any { it.type == type && it.imdbId == metaId }) containing += l.id
                }
                mdbContaining = containing
            }
        }
        // Set only after every fetch returns; fields of unlinked services keep their null or empty
        // defaults.
        loaded = true
    }

    /** Puts the title in the Plavio Library (the local watchlist) or takes it out. */
    suspend fun setLibrary(desired: Boolean): TrackingWrites.Outcome {
        val existing = repository.watchlist.first().find { it.type == type && it.metaId == metaId }
        // The write is a toggle, so it only runs when the stored state differs from the wanted one.
        if (desired && existing == null) repository.toggleWatchlist(addonId, type, metaId, title, poster)
        if (!desired && existing != null) toggleWatchlistItem(repository, existing)
        return TrackingWrites.Outcome(true, if (desired) "Added to your Plavio Library." else "Removed from your Plavio Library.")
    }

    /**
     * Marks the title watched (or not) here, then on every linked service; the first failed
     * service's message is the outcome, otherwise a summary.
     */
    suspend fun setWatched(desired: Boolean): TrackingWrites.Outcome {
        repository.setLocalWatched(metaId, 0, 0, desired)
        val results = writes.markWatched(type, metaId, title, year, emptyList(), desired)
        results.firstOrNull { !it.ok }?.let { return it }
        return TrackingWrites.Outcome(
            true,
            if (results.isNotEmpty()) {
                if (desired) "Marked watched here and on your services." else "Removed the watched mark everywhere."
            } else {
                if (desired) "Marked watched." else "Watched mark removed."
            },
        )
    }

    /** Adds the title to the favorites or removes it. */
    suspend fun setFavorite(desired: Boolean): TrackingWrites.Outcome {
        val stored = repository.favorites.first().find { it.type == type && it.metaId == metaId }
        // A removal goes through the stored entry's own addon, so the right key is toggled.
        if (desired != (stored != null)) repository.toggleFavorite(stored?.addonId ?: addonId, type, metaId, title, stored?.poster ?: poster)
        return TrackingWrites.Outcome(true, if (desired) "Added to your favorites." else "Removed from your favorites.")
    }
}
