package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.db.PlaybackState

/**
 * Marks the item as the pending Continue Watching removal target.
 */
internal class ContinueWatchingRemoveClick(
    private val item: PlaybackState,
    private val cwRemoveTarget: MutableState<PlaybackState?>,
) : Function0<Unit> {
    /**
     * This removes nothing itself; it only records the item in cwRemoveTarget.
     */
    override fun invoke() {
        cwRemoveTarget.value = item
    }
}
