package com.zenmelix.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator

/** Tap handling for the player surface. A double tap seeks 10 s back or forward depending on which half
 *  of the surface was tapped; a single tap toggles the controls. While [locked] is on, double taps are
 *  ignored and a single tap only shows a [PlayerIndicator.Message] through [pokeIndicator]. */
internal suspend fun PointerInputScope.playerTapGestures(
    locked: MutableState<Boolean>,
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    player: MutableState<ExoPlayer>,
    settings: SettingsStore,
    currentRequest: MutableState<PlaybackRequest>,
    pendingSeekVerifyTargetMs: MutableLongState,
    pendingSeekVerifyVideoId: MutableState<String?>,
    pendingSeekVerifyStreamUrl: MutableState<String?>,
    sessionUnseekableHosts: MutableState<Set<String>>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    pendingSeekVerifyAtMs: MutableLongState,
    showControls: MutableState<Boolean>,
    controlsTick: MutableIntState
) {
    // Because onDoubleTap is supplied, detectTapGestures holds each single tap until the
    // double-tap timeout passes, so onTap fires late and never for either tap of a double tap. The
    // lock is read through isLocked when each tap arrives, not when this handler starts, so
    // toggling it takes effect without restarting the gesture scope.
    detectTapGestures(
        onDoubleTap = { offset ->
            // Double-tap seeking is disabled while locked.
            if (!isLocked(locked)) {
                // size.width is the surface width in pixels, so on a 1080 px surface x < 540 seeks
                // back 10 000 ms; a tap at exactly 540 seeks forward.
                if (offset.x < size.width / 2f) seekByWithFeedback(
                    autoplayNext, nextEpisodeSuggestion, player, settings, currentRequest,
                    pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl,
                    sessionUnseekableHosts, indicator, indicatorTick, pendingSeekVerifyAtMs, -10_000L
                )
                else seekByWithFeedback(
                    autoplayNext, nextEpisodeSuggestion, player, settings, currentRequest,
                    pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl,
                    sessionUnseekableHosts, indicator, indicatorTick, pendingSeekVerifyAtMs, +10_000L
                )
            }
        },
        onTap = {
            if (isLocked(locked)) pokeIndicator(
                indicator, indicatorTick,
                PlayerIndicator.Message("Locked — tap the lock icon to unlock")
            )
            // Not locked: the tap shows or hides the controls.
            else toggleControls(locked, autoplayNext, nextEpisodeSuggestion, showControls, controlsTick)
        }
    )
}
