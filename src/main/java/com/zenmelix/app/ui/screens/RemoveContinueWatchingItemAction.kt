/*
 * Suspending action that asks the stream repository to remove one playback state from continue
 * watching.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.PlaybackState

private class RemoveContinueWatchingItemAction(
    private val repository: StreamRepository,
    private val item: PlaybackState,
) {
    suspend operator fun invoke() {
        repository.removeContinueWatchingItem(item)
    }
}
