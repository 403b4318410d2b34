/*
 * Binds one playback entry to its scope, repository and callbacks, and hands them all to
 * resumeContinueWatching on click.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.PlaybackState
import kotlinx.coroutines.CoroutineScope

/** Resumes a Continue Watching item. */
internal class ContinueWatchingResumeClick(
    private val item: PlaybackState,
    private val scope: CoroutineScope,
    private val repository: StreamRepository,
    private val onOpenDetail: (addonId: String, type: String, id: String) -> Unit,
    private val onResumePlayback: () -> Unit,
) : Function0<Unit> {
    /**
     * The item is fixed at construction, so repeated clicks always resume the same entry.
     */
    override fun invoke() {
        resumeContinueWatching(scope, repository, onOpenDetail, onResumePlayback, item)
    }
}
