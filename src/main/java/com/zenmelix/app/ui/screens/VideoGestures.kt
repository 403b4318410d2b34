package com.zenmelix.app.ui.screens

import android.app.Activity
import android.media.AudioManager
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import kotlinx.coroutines.CoroutineScope

/**
 * Pointer input for the video surface. While the player is locked, taps only show
 * the lock hint; otherwise every gesture is handed to the video gesture handler.
 */
@Suppress("LongParameterList")
internal suspend fun PointerInputScope.videoGestures(
    locked: MutableState<Boolean>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    activity: Activity?,
    audioManager: AudioManager,
    maxVolume: Int,
    gestureUiScope: CoroutineScope,
    player: MutableState<ExoPlayer>,
    holdSpeedStep: MutableIntState,
    holdSpeedActive: MutableState<Boolean>,
    volumeBoost: MutableFloatState,
    boostHolder: BoostHolder,
    volumePercent: MutableIntState,
    settings: SettingsStore,
    currentRequest: MutableState<PlaybackRequest>,
    pendingSeekVerifyTargetMs: MutableLongState,
    pendingSeekVerifyVideoId: MutableState<String?>,
    pendingSeekVerifyStreamUrl: MutableState<String?>,
    sessionUnseekableHosts: MutableState<Set<String>>,
    pendingSeekVerifyAtMs: MutableLongState,
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    showControls: MutableState<Boolean>,
    controlsTick: MutableIntState,
) {
    // Locked is read only once, when this pointer block starts. detectTapGestures never returns on
    // its own, so a change to locked takes effect only after the block is restarted.
    if (locked.value) {
        detectTapGestures { pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Locked — tap the lock icon to unlock")) }
        return
    }
    // The last tap's time and the pending single-tap toggle live across gestures, so the second tap
    // of a double tap (its own gesture) finds the first one.
    val accumulatedDrag = kotlin.jvm.internal.Ref.LongRef()
    val message = kotlin.jvm.internal.Ref.ObjectRef<kotlinx.coroutines.Job?>()
    // Runs once per gesture: it waits for a first down, and then for every pointer to lift before
    // the next gesture starts.
    awaitEachGesture {
        this.awaitVideoGestures(
            activity, audioManager, maxVolume, accumulatedDrag, message,
            gestureUiScope, player, holdSpeedStep, holdSpeedActive, volumeBoost, indicator,
            indicatorTick, boostHolder, volumePercent, settings, currentRequest,
            pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl,
            sessionUnseekableHosts, pendingSeekVerifyAtMs, autoplayNext, nextEpisodeSuggestion,
            locked, showControls, controlsTick,
        )
    }
}
