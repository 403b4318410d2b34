/*
 * Merges a refreshed stream list into the player's sources, but only while the screen is not
 * disposed and the current request still has the type, video id and live channel captured at
 * refresh start; live requests first keep only URLs that pass the live playability check.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import com.zenmelix.app.ui.screens.player.mergePlayerSourceSet

internal fun applyRefreshedStreams(
    disposed: java.util.concurrent.atomic.AtomicBoolean,
    type: String,
    videoId: String,
    liveChannel: TvChannelRef?,
    requestAtStart: PlaybackRequest,
    result: StreamResult,
    isTv: Boolean,
    currentRequest: MutableState<PlaybackRequest>,
    availableStreams: MutableState<List<StreamItem>>,
    hiddenIncompatibleCount: MutableState<Int>,
) {
    if (disposed.get()) {
        return
    }
    // A request that changed during the refresh stops here, so another title's streams never enter
    // its list.
    if (currentRequest.value.type != type ||
        currentRequest.value.videoId != videoId ||
        currentRequest.value.liveChannel != liveChannel
    ) {
        return
    }
    val incoming = if (requestAtStart.isLive) {
        result.streams.filter { isPlayableLiveStreamUrl(it.url) }
    } else {
        result.streams
    }

    // Headers count toward source identity only for live playback on non-TV devices.
    val merged = mergePlayerSourceSet(
        existing = availableStreams.value,
        incoming = incoming,
        includeHeadersInIdentity = requestAtStart.isLive && !isTv,
    )

    // The hidden-incompatible count resets to 0 only when the merged list actually differs.
    if (merged != availableStreams.value) {
        availableStreams.value = merged
        hiddenIncompatibleCount.value = 0
    }
}
