/*
 * Counts an armed autoplay offer down one second at a time and then starts the pending episode.
 * The remaining seconds are written into autoplayCountdown, and autoplayNext, autoplayArmedFor and
 * latestRequest are read as shared state that other code can change during the wait. Most
 * parameters are not used here and are passed unchanged to playEpisode when the countdown
 * finishes.
 */
package com.zenmelix.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

// Runs the 10-second episode autoplay countdown; aborts if the screen is disposed,
// the pending episode changes or the current video is no longer the one it was armed for.
suspend fun runAutoplayCountdown(
    disposed: AtomicBoolean, latestRequest: State<PlaybackRequest>,
    autoplayNext: MutableState<Video?>, autoplayArmedFor: MutableState<String?>,
    autoplayCountdown: MutableIntState, ioScope: CoroutineScope,
    episodesOpen: MutableState<Boolean>, switchingMedia: MutableState<Boolean>,
    currentRequest: MutableState<PlaybackRequest>, repository: StreamRepository,
    indicator: MutableState<PlayerIndicator?>, indicatorTick: MutableIntState,
    availableStreams: MutableState<List<StreamItem>>,
    hiddenIncompatibleCount: MutableState<Int>,
    replaceGen: AtomicInteger, liveFallbackGeneration: AtomicInteger,
    pendingLiveFallbackJob: MutableState<Job?>,
    player: MutableState<ExoPlayer>, replaceMutex: Mutex, isTv: Boolean,
    playerError: MutableState<String?>, mimeHealAttempted: MutableState<Boolean>,
    streamsJob: MutableState<Job?>, attemptedLiveSourceIds: MutableState<Set<String>>,
    attemptedVodSourceUrls: MutableState<Set<String>>,
    resumeOfferMs: MutableState<Long?>, nextEpisodeSuggestion: MutableState<Video?>,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>, settings: SettingsStore,
    context: Context, subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    showControls: MutableState<Boolean>, controlsTick: MutableIntState,
    activePlayerListenerGeneration: AtomicInteger,
    errorListener: androidx.media3.common.Player.Listener,
    speed: MutableFloatState, playerView: MutableState<PlayerView?>,
) {
    // With no pending video, this returns without touching the countdown. The reference is
    // captured so the later identity check (!==) treats any replacement as a change, even an equal
    // video.
    val pending = autoplayNext.value ?: return
    // Snapshot of the video id the offer was armed for, compared against the live request's
    // videoId on every tick.
    val armedFor = autoplayArmedFor.value
    autoplayCountdown.intValue = 10
    // The loop reads the shared state each pass, so if other code sets autoplayCountdown to 0
    // mid-wait, the loop ends and the episode plays at once.
    while (autoplayCountdown.intValue > 0) {
        delay(1_000L)
        // Checks run only after each one-second sleep, so an abort is noticed up to a second late.
        if (disposed.get() ||
            autoplayNext.value !== pending ||
            latestRequest.value.videoId != armedFor
        ) {
            // Reset to zero so no partial count such as 7 is left behind after an abort.
            autoplayCountdown.intValue = 0
            return
        }
        // Starting from 10, ten uninterrupted ticks reach 0 after about ten seconds.
        autoplayCountdown.intValue -= 1
    }
    // Clearing the slot makes a repeat call return at once through the null check, unless a new
    // video is set.
    autoplayNext.value = null
    // The captured pending video is passed, not a fresh read of autoplayNext.
    playEpisode(
        disposed, ioScope, episodesOpen, switchingMedia, currentRequest, repository,
        indicator, indicatorTick, availableStreams, hiddenIncompatibleCount,
        replaceGen, liveFallbackGeneration, pendingLiveFallbackJob,
        player, replaceMutex, isTv, playerError, mimeHealAttempted, streamsJob,
        attemptedLiveSourceIds, attemptedVodSourceUrls,
        resumeOfferMs, autoplayNext, nextEpisodeSuggestion, resolvedSubs, settings,
        context, subsAttached, showControls, controlsTick,
        activePlayerListenerGeneration, errorListener, speed, playerView, pending,
    )
}
