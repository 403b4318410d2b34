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
