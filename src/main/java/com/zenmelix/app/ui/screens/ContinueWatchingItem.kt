/*
 * Renders the Continue Watching card at one index. It builds a remove handler and a resume handler
 * and passes them, with the poster-artwork setting, to ContinueWatchingCard. Both handlers are
 * remembered, so recomposing with the same inputs reuses them.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.PlaybackState
import kotlinx.coroutines.CoroutineScope

/**
 * One card of the Continue Watching row.
 */
internal class ContinueWatchingItem(
    private val items: List<PlaybackState>,
    private val repository: StreamRepository,
    private val scope: CoroutineScope,
    private val onOpenDetail: (addonId: String, type: String, id: String) -> Unit,
    private val onResumePlayback: () -> Unit,
    private val cwRemoveTarget: MutableState<PlaybackState?>,
) {
    @Composable
    fun Content(index: Int) {
        // The index must be below items.size; the lazy row only asks for indices within its count.
        val it = items[index]
        val posterCard = repository.settings.cwArtworkPoster
        // Keyed on the item alone because cwRemoveTarget is fixed for this instance.
        val onRemove = remember(it) {
            ContinueWatchingRemoveClick(it, cwRemoveTarget)
        }
        // Every captured value is a key, so a new scope, repository or callback rebuilds the
        // handler rather than keeping a stale one.
        val onClick = remember(scope, repository, onOpenDetail, onResumePlayback, it) {
            ContinueWatchingResumeClick(
                it,
                scope,
                repository,
                onOpenDetail,
                onResumePlayback
            )
        }
        ContinueWatchingCard(
            item = it,
            posterCard = posterCard,
            onRemove = onRemove,
            onClick = onClick,
        )
    }
}
