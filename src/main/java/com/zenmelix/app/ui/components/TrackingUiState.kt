package com.zenmelix.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmelix.app.data.MdbListApi
import com.zenmelix.app.data.TrackingWrites
import com.zenmelix.app.data.trakt.TraktApi

/** Tracking state for a single item: Simkl status, Trakt watchlist/lists and MDBList list membership. */
class TrackingUiState(val writes: TrackingWrites, val type: String, val metaId: String,
                      val title: String, val year: Int?) {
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
}
