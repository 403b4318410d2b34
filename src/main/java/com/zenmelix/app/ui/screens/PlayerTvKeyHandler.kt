/*
 * Turns key-down events from a remote or keyboard into player actions for the player screen. It
 * returns true when a key is consumed and false to let it fall through to other handlers. Channel
 * up and down zap one channel through zapDelta when canZap allows it. Media keys toggle, play,
 * pause or seek by ten seconds. D-pad left and right seek only while the overlay is hidden. OK, up
 * and down move focus to play/pause, run the focused action or call toggleControls. Player and
 * overlay state lives in the MutableState and atomic holders passed in, so each event reads their
 * current values.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Implements the function type (KeyEvent) -> Boolean, so an instance can be passed wherever a
 * key-event callback is expected. dialogOpen is a plain Boolean fixed at construction, unlike the
 * state holders read on every event, so a handler built while a dialog was open keeps treating it
 * as open.
 */
internal class PlayerTvKeyHandler(
    private val dialogOpen: Boolean,
    private val showControls: MutableState<Boolean>,
    private val controlsTick: MutableIntState,
    private val zapChannels: List<TvChannelRef>,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val repository: StreamRepository,
    private val disposed: AtomicBoolean,
    private val ioScope: CoroutineScope,
    private val liveFallbackGeneration: AtomicInteger,
    private val pendingLiveFallbackJob: MutableState<Job?>,
    private val zapping: MutableState<Boolean>,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
    private val replaceGen: AtomicInteger,
    private val player: MutableState<ExoPlayer>,
    private val replaceMutex: Mutex,
    private val isTv: Boolean,
    private val playerError: MutableState<String?>,
    private val mimeHealAttempted: MutableState<Boolean>,
    private val streamsJob: MutableState<Job?>,
    private val availableStreams: MutableState<List<StreamItem>>,
    private val attemptedLiveSourceIds: MutableState<Set<String>>,
    private val attemptedVodSourceUrls: MutableState<Set<String>>,
    private val resumeOfferMs: MutableState<Long?>,
    private val autoplayNext: MutableState<com.zenmelix.app.data.Video?>,
    private val nextEpisodeSuggestion: MutableState<com.zenmelix.app.data.Video?>,
    private val resolvedSubs: MutableState<List<com.zenmelix.app.data.ResolvedSubtitle>>,
    private val settings: SettingsStore,
    private val context: Context,
    private val subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    private val activePlayerListenerGeneration: AtomicInteger,
    private val errorListener: Any,
    private val speed: MutableFloatState,
    private val playerView: MutableState<PlayerView?>,
    private val pendingSeekVerifyTargetMs: MutableLongState,
    private val pendingSeekVerifyVideoId: MutableState<String?>,
    private val pendingSeekVerifyStreamUrl: MutableState<String?>,
    private val sessionUnseekableHosts: MutableState<Set<String>>,
    private val pendingSeekVerifyAtMs: MutableLongState,
    private val seekbarFocused: MutableState<Boolean>,
    private val focusedAction: MutableState<(() -> Unit)?>,
    private val transportFocused: MutableState<Boolean>,
    private val playPauseFocus: FocusRequester,
    private val locked: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Only key-down events are handled; any key press while the controls are shown
        // bumps the controls tick.
        if (ev.type != KeyEventType.KeyDown) return false
        // The bump happens before dispatch, so it also counts keys that later return false. For
        // example, an unhandled key pressed with the overlay shown still moves the tick from 3 to
        // 4.
        if (showControls.value) controlsTick.intValue = controlsTick.intValue + 1
        val native = ev.nativeKeyEvent
        // Channel keys are matched on the Android key code of the native event; all other keys are
        // matched on the Compose Key value.
        return when (native.keyCode) {
            android.view.KeyEvent.KEYCODE_CHANNEL_UP -> {
                // When canZap refuses, the key is returned unconsumed instead of being swallowed.
                if (canZap(zapChannels, currentRequest)) {
                    // The final argument 1 asks zapDelta to move one channel forward in
                    // zapChannels. The shared player, job, retry and subtitle holders are passed
                    // so zapDelta can read and update them.
                    zapDelta(
                        zapChannels, repository, disposed, ioScope, currentRequest, liveFallbackGeneration,
                        pendingLiveFallbackJob, zapping, indicator, indicatorTick, replaceGen, player,
                        replaceMutex, isTv, playerError, mimeHealAttempted, streamsJob, availableStreams,
                        attemptedLiveSourceIds, attemptedVodSourceUrls, resumeOfferMs, autoplayNext,
                        nextEpisodeSuggestion, resolvedSubs, settings, context, subsAttached, showControls,
                        controlsTick, activePlayerListenerGeneration, errorListener, speed, playerView, 1,
                    )
                    true
                } else {
                    false
                }
            }
            android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (canZap(zapChannels, currentRequest)) {
                    // Same call with -1, moving one channel back.
                    zapDelta(
                        zapChannels, repository, disposed, ioScope, currentRequest, liveFallbackGeneration,
                        pendingLiveFallbackJob, zapping, indicator, indicatorTick, replaceGen, player,
                        replaceMutex, isTv, playerError, mimeHealAttempted, streamsJob, availableStreams,
                        attemptedLiveSourceIds, attemptedVodSourceUrls, resumeOfferMs, autoplayNext,
                        nextEpisodeSuggestion, resolvedSubs, settings, context, subsAttached, showControls,
                        controlsTick, activePlayerListenerGeneration, errorListener, speed, playerView, -1,
                    )
                    true
                } else {
                    false
                }
            }
            else -> when (ev.key) {
                Key.MediaPlayPause -> {
                    // togglePlay also receives the autoplay and next-episode states, while
                    // MediaPlay and MediaPause below act on the player directly.
                    togglePlay(autoplayNext, nextEpisodeSuggestion, player); true
                }
                Key.MediaPlay -> {
                    player.value.play(); true
                }
                Key.MediaPause -> {
                    player.value.pause(); true
                }
                Key.MediaFastForward -> {
                    // Seeks 10_000 ms (10 s) forward. seekByWithFeedback gets the seek-verify
                    // fields and sessionUnseekableHosts along with the indicator state.
                    seekByWithFeedback(
                        autoplayNext, nextEpisodeSuggestion, player, settings, currentRequest,
                        pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl,
                        sessionUnseekableHosts, indicator, indicatorTick, pendingSeekVerifyAtMs, 10_000L,
                    )
                    true
                }
                Key.MediaRewind -> {
                    // Mirror of fast-forward: -10_000 ms, ten seconds back.
                    seekByWithFeedback(
                        autoplayNext, nextEpisodeSuggestion, player, settings, currentRequest,
                        pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl,
                        sessionUnseekableHosts, indicator, indicatorTick, pendingSeekVerifyAtMs, -10_000L,
                    )
                    true
                }
                Key.DirectionLeft -> {
                    // Left and right seek only when no dialog is open, the seekbar lacks focus and
                    // the overlay is hidden. Otherwise the false result leaves them to normal
                    // focus handling.
                    if (!dialogOpen && !seekbarFocused.value && !showControls.value) {
                        seekByWithFeedback(
                            autoplayNext, nextEpisodeSuggestion, player, settings, currentRequest,
                            pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl,
                            sessionUnseekableHosts, indicator, indicatorTick, pendingSeekVerifyAtMs, -10_000L,
                        )
                        true
                    } else {
                        false
                    }
                }
                Key.DirectionRight -> {
                    // Same guard as left; a right press with the overlay hidden seeks forward by
                    // 10 s.
                    if (!dialogOpen && !seekbarFocused.value && !showControls.value) {
                        seekByWithFeedback(
                            autoplayNext, nextEpisodeSuggestion, player, settings, currentRequest,
                            pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl,
                            sessionUnseekableHosts, indicator, indicatorTick, pendingSeekVerifyAtMs, 10_000L,
                        )
                        true
                    } else {
                        false
                    }
                }
                // OK/Enter runs the focused control's action, otherwise it moves focus to
                // play/pause or brings up the controls.
                Key.DirectionCenter,
                Key.Enter,
                Key.NumPadEnter,
                -> {
                    if (dialogOpen) {
                        false
                    } else if (showControls.value && focusedAction.value != null) {
                        // Only the first key-down of a held press runs the action (repeatCount 0).
                        // Auto-repeats are still consumed, so holding OK fires the action once.
                        if (native.repeatCount == 0) focusedAction.value?.invoke()
                        true
                    } else if (showControls.value && !transportFocused.value) {
                        // runCatching drops any exception thrown by requestFocus, and the key
                        // counts as handled either way.
                        runCatching { playPauseFocus.requestFocus() }
                        true
                    } else if (!showControls.value) {
                        // With the overlay hidden, the first OK press only calls toggleControls
                        // and runs no action.
                        toggleControls(locked, autoplayNext, nextEpisodeSuggestion, showControls, controlsTick)
                        true
                    } else {
                        // The overlay is shown, transport is focused and there is no focused
                        // action, so the key is not consumed.
                        false
                    }
                }
                // Up and down follow the OK rules without the focused-action step. With the
                // overlay shown and transport focused, they return false and are not intercepted.
                Key.DirectionUp, Key.DirectionDown -> {
                    if (dialogOpen) {
                        false
                    } else if (showControls.value && !transportFocused.value) {
                        runCatching { playPauseFocus.requestFocus() }
                        true
                    } else if (!showControls.value) {
                        toggleControls(locked, autoplayNext, nextEpisodeSuggestion, showControls, controlsTick)
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
    }
}
