/*
 * Renders the Trakt block of the sheet as a label, a Watchlist toggle, one toggle per entry in
 * tracking.traktLists, then a spacer. Every toggle is disabled while tracking.busy is set and
 * sends its write through runWrite with the shared scope and context.
 */
package com.zenmelix.app.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Trakt section of the sheet: the watchlist toggle plus one toggle per Trakt list.
class AddToListTraktSection(
    private val tracking: TrackingUiState,
    private val scope: CoroutineScope,
    private val context: Context,
    private val type: String,
    private val metaId: String,
    private val metaName: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        TrackingSectionLabel("TRAKT")
        // traktInWatchlist is nullable: null shows the row unchecked and disabled, true shows it
        // checked.
        ServiceToggleRow(
            title = "Watchlist",
            checked = tracking.traktInWatchlist == true,
            enabled = !tracking.busy && tracking.traktInWatchlist != null,
            onToggle = { add ->
                runWrite(tracking, scope, context) {
                    traktWatchlistWrite(tracking, type, metaId, metaName, add)
                }
            },
        )
        tracking.traktLists.forEach { list ->
            ServiceToggleRow(
                title = list.name,
                checked = list.id in tracking.traktContaining,
                enabled = !tracking.busy,
                onToggle = { add ->
                    runWrite(tracking, scope, context) {
                        val out = tracking.writes.traktToggleList(list, type, metaId, metaName, add)
                        // list.id is added to or removed from traktContaining only after a
                        // successful toggle, and out is returned as the block's result either way.
                        if (out.ok) tracking.traktContaining =
                            if (add) tracking.traktContaining + list.id
                            else tracking.traktContaining - list.id
                        out
                    }
                },
            )
        }
        Spacer(Modifier.height(18.dp))
    }
}
