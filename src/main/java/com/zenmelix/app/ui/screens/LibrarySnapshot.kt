/*
 * Keeps the library screen's section lists in mutable singleton fields shared across the process.
 * isFresh checks their age and signature, and hasContent checks whether any section holds items.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview
import kotlin.collections.emptyList

// Process-lifetime snapshot of the library sections' data; isFresh checks its age and signature.
internal object LibrarySnapshot {
    /**
     * Zero means nothing has been loaded, and isFresh rejects the snapshot while this is zero or
     * less.
     */
    var loadedAtMs: Long = 0L
    var signature: String = ""
    var selectedService: String? = null
    var upNext: List<UpNextCard> = emptyList()
    var comingUp: List<ComingUpEntry> = emptyList()
    var traktWatchlist: List<MetaPreview> = emptyList()
    var simklWatchlist: List<MetaPreview> = emptyList()
    var simklSections: List<Pair<String, List<MetaPreview>>> = emptyList()
    var traktListSections: List<Pair<String, List<MetaPreview>>> = emptyList()
    var traktHistory: List<MetaPreview> = emptyList()
    var simklCustomListSections: List<Pair<String, List<MetaPreview>>> = emptyList()
    var plavioListTabs: List<Triple<String, String, List<MetaPreview>>> = emptyList()
    var plavioWatched: List<MetaPreview> = emptyList()

    /**
     * comingUp and selectedService are not checked, so they alone never count as content.
     */
    fun hasContent(): Boolean = upNext.isNotEmpty() ||
        traktWatchlist.isNotEmpty() ||
        simklWatchlist.isNotEmpty() ||
        simklSections.isNotEmpty() ||
        traktListSections.isNotEmpty() ||
        traktHistory.isNotEmpty() ||
        simklCustomListSections.isNotEmpty() ||
        plavioListTabs.isNotEmpty() ||
        plavioWatched.isNotEmpty()

    fun isFresh(signature: String, nowMs: Long): Boolean {
        if (loadedAtMs <= 0L) return false
        val ageMs = nowMs - loadedAtMs
        // Fresh means under 300,000 ms old with an equal signature: loaded at 1,000,000 and
        // checked at 1,250,000 gives age 250,000, which passes.
        return ageMs < 300_000L && this.signature == signature
    }
}
