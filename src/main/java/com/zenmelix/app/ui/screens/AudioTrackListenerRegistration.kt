/*
 * Keeps an AudioTrackListener on the current player while the calling coroutine runs, clearing the
 * user-pick flag first and detaching on cancellation; it never returns normally.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.zenmelix.app.data.SettingsStore

import kotlinx.coroutines.awaitCancellation

internal suspend fun registerAudioTrackListener(
    settings: SettingsStore,
    userPickedAudio: MutableState<Boolean>,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
) {
    userPickedAudio.value = false
    val listener = AudioTrackListener(settings, userPickedAudio, player, trackTick)
    // Captured once so the removal targets the same instance even if the holder later points to
    // another player.
    val attachedPlayer = player.value
    attachedPlayer.addListener(listener)
    // Applies the preference once now rather than waiting for a track change.
    applyPreferredAudioLanguage(settings, userPickedAudio, player, trackTick)
    // Keep the listener attached until this coroutine is cancelled.
    try {
        awaitCancellation()
    } finally {
        attachedPlayer.removeListener(listener)
    }
}
