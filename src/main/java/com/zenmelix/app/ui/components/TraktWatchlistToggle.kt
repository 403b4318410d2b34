package com.zenmelix.app.ui.components

import android.content.Context
import com.zenmelix.app.data.trakt.TraktApi
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the title and list details so the watchlist toggle can be passed as a plain (Boolean) ->
 * Unit callback.
 */
private class TraktWatchlistToggle(
    private val tracking: TrackingUiState,
    private val info: TraktApi.TraktListInfo,
    private val metaType: String,
    private val metaId: String,
    private val metaName: String,
    private val scope: CoroutineScope,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(add: Boolean) {
        // Forwards every call, passing on add unchanged.
        TraktWatchlistSection.onToggle(tracking, info, metaType, metaId, metaName, scope, context, add)
    }
}

/** The Trakt list toggles of the sheet. */
internal object TraktWatchlistSection {
    /**
     * Adds the title to the Trakt list [info] or removes it; the membership set follows only a
     * write that succeeded.
     */
    fun onToggle(
        tracking: TrackingUiState,
        info: TraktApi.TraktListInfo,
        metaType: String,
        metaId: String,
        metaName: String,
        scope: CoroutineScope,
        context: Context,
        add: Boolean,
    ) {
        runWrite(tracking, scope, context) {
            val out = tracking.writes.traktToggleList(info, metaType, metaId, metaName, add)
            if (out.ok) tracking.traktContaining =
                if (add) tracking.traktContaining + info.id else tracking.traktContaining - info.id
            out
        }
    }
}
