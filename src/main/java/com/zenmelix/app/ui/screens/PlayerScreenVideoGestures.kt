/*
 * Turns one touch on the video surface into a player action by reading pointer events until the
 * tracked finger lifts. The function follows the first-down pointer id. Within a 350 ms window it
 * decides whether the finger stays still, which engages hold-for-speed, or moves past touch slop,
 * which locks it to seek, volume or brightness. From then on every move applies that mode, and the
 * lift commits or undoes it. Results leave through the Compose state holders passed in, while the
 * Ref holders lastTapUpMs and pendingToggle must outlive a single call so that a later touch can
 * turn a pending tap into a double-tap seek.
 */
package com.zenmelix.app.ui.screens

import android.app.Activity
import android.media.AudioManager
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.formatMs
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The per-touch video gesture state machine (hold-for-2x, horizontal
 * scrub, double-tap seek, volume & brightness drags) of the video surface
 * in [PlayerScreen].
 */
internal suspend fun AwaitPointerEventScope.awaitVideoGestures(
    activity: Activity?,
    audioManager: AudioManager,
    maxVolume: Int,
    lastTapUpMs: Ref.LongRef,
    pendingToggle: Ref.ObjectRef<Job?>,
    gestureUiScope: CoroutineScope,
    playerState: MutableState<ExoPlayer>,
    holdSpeedStepState: MutableIntState,
    holdSpeedActiveState: MutableState<Boolean>,
    volumeBoostState: MutableFloatState,
    indicatorState: MutableState<PlayerIndicator?>,
    indicatorTickState: MutableIntState,
    boostHolder: BoostHolder,
    volumePercentState: MutableIntState,
    settings: SettingsStore,
    currentRequestState: MutableState<PlaybackRequest>,
    pendingSeekVerifyTargetMsState: MutableLongState,
    pendingSeekVerifyVideoIdState: MutableState<String?>,
    pendingSeekVerifyStreamUrlState: MutableState<String?>,
    sessionUnseekableHostsState: MutableState<Set<String>>,
    pendingSeekVerifyAtMsState: MutableLongState,
    autoplayNextState: MutableState<Video?>,
    nextEpisodeSuggestionState: MutableState<Video?>,
    lockedState: MutableState<Boolean>,
    showControlsState: MutableState<Boolean>,
    controlsTickState: MutableIntState,
) {
                            // Per-touch gesture: a long-press (~350 ms hold) engages
                            // a 2x "hold-for-fast" speed boost; a horizontal drag
                            // scrubs the timeline; a double-tap seeks ±10 s; a
                            // vertical drag on the right half / left half adjusts
                            // volume / brightness. A plain single tap toggles the
                            // controls only after the double-tap window passes.
                                val down = awaitFirstDown()
                                // The x position at touch-down alone picks the left or right half,
                                // for both the double-tap direction and the
                                // brightness-versus-volume choice, even if the finger later
                                // crosses the middle.
                                val downX = down.position.x
                                var lastPos = down.position
                                // The hold window ends at t0 + 350 ms, and lastUp tracks the
                                // newest event time so the remaining wait shrinks: an event at t0
                                // + 200 leaves a 150 ms timeout for the next one.
                                val t0 = down.uptimeMillis
                                var lastUp = t0
                                val slop = viewConfiguration.touchSlop
                                // One held-speed step per 60 dp of horizontal travel, converted to
                                // pixels at the current density.
                                val dragStepPx = 60.dp.toPx()
                                val holdThresholdMs = 350L

                                // Once set, axis is never reset for the rest of this touch.
                                var axis = -1 // -1 undecided, 0 horizontal, 1 volume, 2 brightness
                                var holding = false
                                var totalDx = 0f
                                var totalDy = 0f
                                var holdBaseDx = 0f
                                // These snapshots are taken when the axis locks, so each move is
                                // applied as an absolute offset from them rather than accumulated
                                // event by event.
                                var startPos = 0L
                                var startVolPct = 0f
                                var startBright = 0.5f
                                // A value of -1 means no seek target yet, and the lift only seeks
                                // when it is 0 or more; a horizontal drag while duration is
                                // unknown or zero therefore seeks nothing.
                                var pendingSeekMs = -1L
                                var preHoldSpeed = 1f

                                // The loop only ends through the break on lift; every continue
                                // keeps waiting on the same finger.
                                while (true) {
                                    // The timeout applies only while still undecided.
                                    // coerceAtLeast(0) matters because a finger that jitters under
                                    // slop past the window gives a zero timeout, and
                                    // withTimeoutOrNull then returns null at once, engaging hold
                                    // on that pass.
                                    val ev = if (holding || axis != -1) awaitPointerEvent()
                                    else withTimeoutOrNull((t0 + holdThresholdMs - lastUp).coerceAtLeast(0L)) {
                                        awaitPointerEvent()
                                    }
                                    // While we're still undecided about hold (axis == -1),
                                    // wait for the next event up to the remaining hold
                                    // window. If nothing arrives, treat the finger as
                                    // stationary for ≥ holdThresholdMs and engage hold.
                                    if (ev == null) {
                                        // Engage hold. Snapshot the current speed so the
                                        // finger-up restore can put it back.
                                        preHoldSpeed = playerState.value.playbackParameters.speed
                                        // Step 2 mirrors the 2x speed set just below; runCatching
                                        // means a player that rejects the call still leaves the UI
                                        // in the hold state.
                                        holdSpeedStepState.intValue = 2
                                        runCatching { playerState.value.setPlaybackSpeed(2f) }
                                        holdSpeedActiveState.value = true
                                        holding = true
                                        // Speed steps are measured from where hold began, so drift
                                        // under slop before the hold does not count toward a step.
                                        holdBaseDx = totalDx
                                        continue
                                    }
                                    // ev is non-null at this point.
                                    val ch = ev.changes.firstOrNull { it.id == down.id } ?: continue
                                    lastUp = ch.uptimeMillis
                                    // On lift exactly one mode branch runs before the break; the
                                    // volume and brightness axes have nothing to commit because
                                    // they were applied live.
                                    if (!ch.pressed) {
                                        if (holding) {
                                            holdSpeedActiveState.value = false
                                            // Speed returns to the snapshot, not to 1x, so a user
                                            // watching at 1.5x goes back to 1.5x.
                                            runCatching { playerState.value.setPlaybackSpeed(preHoldSpeed) }
                                        } else if (axis == 0) {
                                            // The seek is only issued on lift; while dragging,
                                            // only the indicator label changes.
                                            if (pendingSeekMs >= 0) {
                                                guardedSeekTo(settings, playerState, currentRequestState,
                                                    pendingSeekVerifyTargetMsState, pendingSeekVerifyVideoIdState,
                                                    pendingSeekVerifyStreamUrlState, sessionUnseekableHostsState,
                                                    indicatorState, indicatorTickState, pendingSeekVerifyAtMsState,
                                                    pendingSeekMs)
                                            }
                                        } else if (axis == -1) {
                                            // Single finger lift, no drag axis set: toggle the
                                            // controls after the double-tap timeout; a second
                                            // tap inside that window becomes a double-tap
                                            // seek instead.
                                            val nowMs = ch.uptimeMillis
                                            val doubleTapTimeout = viewConfiguration.doubleTapTimeoutMillis
                                            // A stored time of 0 means no first tap is pending,
                                            // and a double resets it to 0 so a third tap starts a
                                            // new pair instead of chaining.
                                            val isDouble =
                                                lastTapUpMs.element != 0L &&
                                                    nowMs - lastTapUpMs.element <= doubleTapTimeout
                                            if (isDouble) {
                                                // Cancelling the delayed toggle keeps a double tap
                                                // from also showing or hiding the controls.
                                                pendingToggle.element?.cancel()
                                                pendingToggle.element = null
                                                lastTapUpMs.element = 0L
                                                val leftHalf = downX < size.width / 2f
                                                val deltaMs =
                                                    if (leftHalf) -10_000L else 10_000L
                                                seekByWithFeedback(
                                                    autoplayNextState,
                                                    nextEpisodeSuggestionState,
                                                    playerState,
                                                    settings,
                                                    currentRequestState,
                                                    pendingSeekVerifyTargetMsState,
                                                    pendingSeekVerifyVideoIdState,
                                                    pendingSeekVerifyStreamUrlState,
                                                    sessionUnseekableHostsState,
                                                    indicatorState,
                                                    indicatorTickState,
                                                    pendingSeekVerifyAtMsState,
                                                    deltaMs,
                                                )
                                            } else {
                                                // Records this tap so the next touch can measure
                                                // itself against it.
                                                lastTapUpMs.element = nowMs
                                                // Launched in gestureUiScope, so it runs after this
                                                // function returns; all checks read state when the
                                                // delay ends, not at tap time.
                                                pendingToggle.element = gestureUiScope.launch {
                                                    delay(doubleTapTimeout)
                                                    // A locked player ignores the tap.
                                                    if (lockedState.value) return@launch
                                                    // A tap while the autoplay countdown
                                                    // is showing cancels it.
                                                    if (autoplayNextState.value != null) {
                                                        autoplayNextState.value = null
                                                        controlsTickState.intValue++
                                                        return@launch
                                                    }
                                                    // Runs only when no countdown is active, so a tap
                                                    // during a countdown cancels it and does not also
                                                    // promote a suggestion.
                                                    nextEpisodeSuggestionState.value?.let { suggestion ->
                                                        nextEpisodeSuggestionState.value = null
                                                        autoplayNextState.value = suggestion
                                                        controlsTickState.intValue++
                                                        return@launch
                                                    }
                                                    // The controls tick is bumped only when the controls
                                                    // become visible, not when they are hidden.
                                                    showControlsState.value = !showControlsState.value
                                                    if (showControlsState.value) controlsTickState.intValue++
                                                }
                                            }
                                        }
                                        break
                                    }
                                    // The per-event delta feeds totalDx and totalDy, which count
                                    // from touch-down and are shared by every mode.
                                    val delta = ch.position - lastPos
                                    lastPos = ch.position
                                    totalDx += delta.x
                                    totalDy += delta.y
                                    if (holding) {
                                        // Grow / shrink the held-speed step with each
                                        // one-step horizontal drag. Right drag past +60 dp
                                        // → 3×, +120 dp → 4×, +180 dp → 5×. Dragging back
                                        // left lowers it again, never below 2×.
                                        val relDx = totalDx - holdBaseDx
                                        // toInt truncates toward zero: with 60 px steps, relDx 130
                                        // gives 2 steps and speed 4x, and relDx -70 gives -1,
                                        // coerced to 0, so speed stays 2x.
                                        val stepsUp = (relDx / dragStepPx).toInt()
                                        val targetStep = stepsUp.coerceIn(0, 3) + 2
                                        // The player is only called when the step actually
                                        // changes, not on every move event.
                                        if (targetStep != holdSpeedStepState.intValue) {
                                            holdSpeedStepState.intValue = targetStep
                                            runCatching { playerState.value.setPlaybackSpeed(targetStep.toFloat()) }
                                        }
                                        // While holding, horizontal motion never switches
                                        // into seeking.
                                    } else if (axis == -1) {
                                        // Slop is checked on each axis separately, so a diagonal
                                        // move of 0.8 slop on both axes stays undecided.
                                        if (kotlin.math.abs(totalDx) > slop || kotlin.math.abs(totalDy) > slop) {
                                            axis = when {
                                                // Horizontal wins only when strictly larger, so
                                                // equal motion goes vertical; on the left half
                                                // vertical means brightness, and on the right half
                                                // it means volume.
                                                kotlin.math.abs(totalDx) > kotlin.math.abs(totalDy) -> 0
                                                downX < size.width / 2f -> 2
                                                else -> 1
                                            }
                                            // Snapshot the starting values for the
                                            // committed axis.
                                            startPos = playerState.value.currentPosition
                                            startVolPct = displayVolumePercent(audioManager, maxVolume, volumeBoostState).toFloat()
                                            // A negative screenBrightness means the window follows
                                            // the system level, and then 0.5 is used as the
                                            // starting point.
                                            startBright = (activity?.window?.attributes?.screenBrightness ?: -1f)
                                                .takeIf { it >= 0f } ?: 0.5f
                                            pendingSeekMs = -1L
                                        }
                                    }
                                    // Hold only engages while axis is -1 and axis never changes
                                    // once holding, so this block never runs during a hold.
                                    if (axis != -1 && !holding) {
                                        // Only consume the change once the gesture is
                                        // locked to an axis; until then it stays
                                        // unconsumed.
                                        ch.consume()
                                        when (axis) {
                                            0 -> {
                                                val p = playerState.value
                                                val dur = p.duration
                                                if (dur > 0) {
                                                    // A drag across the full width spans the full
                                                    // duration: width 1000 px, duration 600000 ms and
                                                    // totalDx 250 give +150000 ms from startPos, clamped
                                                    // to the range 0 through duration.
                                                    val deltaMs = (totalDx / size.width) * dur
                                                    pendingSeekMs = (startPos + deltaMs).toLong().coerceIn(0L, dur)
                                                    // Offset relative to the current
                                                    // playback position.
                                                    val diff = pendingSeekMs - p.currentPosition
                                                    val label = (if (diff >= 0) "+" else "−") +
                                                        formatMs(kotlin.math.abs(diff))
                                                    pokeIndicator(indicatorState, indicatorTickState, PlayerIndicator.Seek(label))
                                                }
                                            }
                                            1 -> {
                                                // A drag over the full height spans 200 percentage
                                                // points, and upward motion (negative dy) raises it:
                                                // start 80, height 2000 and dy -600 give 140, so
                                                // system volume goes to max and boost to 0.4.
                                                val target = (startVolPct + (-totalDy / size.height) * 200f).coerceIn(0f, 200f)
                                                if (target >= 100f) {
                                                    // Above 100 %: system volume stays at
                                                    // max and the rest goes to the volume
                                                    // boost.
                                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0)
                                                    volumeBoostState.floatValue = (target - 100f) / 100f
                                                } else {
                                                    volumeBoostState.floatValue = 0f
                                                    // Below 100 the percentage maps to system steps: 50
                                                    // % with maxVolume 15 gives 7.5, which rounds to 8.
                                                    val absVolume = ((target / 100f) * maxVolume).roundToInt().coerceIn(0, maxVolume)
                                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, absVolume, 0)
                                                }
                                                applyVolumeBoost(boostHolder, playerState, volumeBoostState)
                                                // The shown percent is recomputed from the audio
                                                // manager and the boost state, not copied from
                                                // target.
                                                volumePercentState.intValue = displayVolumePercent(audioManager, maxVolume, volumeBoostState)
                                                pokeIndicator(indicatorState, indicatorTickState, PlayerIndicator.Volume(volumePercentState.intValue))
                                            }
                                            2 -> {
                                                // Full height changes brightness by 1.0, and the
                                                // floor of 0.01 keeps it off the negative values
                                                // that mean "follow system".
                                                val newBright = (startBright - totalDy / size.height).coerceIn(0.01f, 1f)
                                                activity?.window?.let { w ->
                                                    val lp = w.attributes
                                                    lp.screenBrightness = newBright
                                                    // Window attributes only take effect when set back
                                                    // on the window, so the copy is edited and
                                                    // reassigned.
                                                    w.attributes = lp
                                                }
                                                // The percent truncates, so a brightness of 0.555
                                                // shows as 55.
                                                pokeIndicator(indicatorState, indicatorTickState, PlayerIndicator.Brightness((newBright * 100).toInt()))
                                            }
                                        }
                                    }
                                }
}
