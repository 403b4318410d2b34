/*
 * Starts a background stream refresh for the current request unless it is local media or an
 * unresolved live URL, passing every state holder on unchanged along with the request's type and
 * video id.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun refreshStreamsOnStart(
    ioScope: CoroutineScope,
    streamsJob: MutableState<Job?>,
    currentRequest: MutableState<PlaybackRequest>,
    repository: StreamRepository,
    streamsLoading: MutableState<Boolean>,
    disposed: AtomicBoolean,
    isTv: Boolean,
    availableStreams: MutableState<List<StreamItem>>,
    hiddenIncompatibleCount: MutableState<Int>,
    hasStartedPlayback: MutableState<Boolean>,
    sourcesOpen: MutableState<Boolean>,
) {
    val r = currentRequest.value
    // The scheme checks ignore case, so "FILE:" or "Content:" also count as local media.
    val localMedia = r.streamUrl.startsWith("file:", true) || r.streamUrl.startsWith("content:", true)
    // A live request with no resolved channel whose videoId is itself a playable live URL is
    // skipped too.
    val unresolvedLive = r.isLive && r.liveChannel == null && isPlayableLiveStreamUrl(r.videoId)
    if (!localMedia && !unresolvedLive) {
        refreshStreamsBackground(
            ioScope,
            streamsJob,
            currentRequest,
            repository,
            streamsLoading,
            disposed,
            isTv,
            availableStreams,
            hiddenIncompatibleCount,
            hasStartedPlayback,
            sourcesOpen,
            r.type,
            r.videoId,
        )
    }
}
