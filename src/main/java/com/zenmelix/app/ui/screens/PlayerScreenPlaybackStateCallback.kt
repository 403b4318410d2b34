/*
 * Wraps thirty-six references into a function from Int to Unit, so a listener that reports an
 * integer playback state can be given one object. Each call forwards that integer together with
 * the captured holders, and nothing here checks or maps the integer's range. autoPlay is copied at
 * construction, while the Boolean, Long, Float and list holders stay live references, so values
 * read through them are current at call time.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Captured state for the callback that reacts to player state changes.
internal class PlayerScreenPlaybackStateCallback(
    private val autoPlay: Boolean,
    private val loadingState: MutableState<Boolean>,
    private val settings: SettingsStore,
    private val errorState: MutableState<String?>,
    private val retryState: MutableState<Unit?>,
    private val stallState: MutableState<Long?>,
    private val attemptCounter: AtomicInteger,
    private val scope: CoroutineScope,
    private val bufferState: MutableState<Float>,
    private val progressState: MutableState<Long>,
    private val repository: StreamRepository,
    private val startedFlag: AtomicBoolean,
    private val seekState: MutableState<Long>,
    private val durationState: MutableState<Long>,
    private val pageIndex: MutableIntState,
    private val reconnectCounter: AtomicInteger,
    private val mutex: Mutex,
    private val speedState: MutableState<Float>,
    private val qualityState: MutableState<PlaybackQuality>,
    private val subtitleState: MutableState<Int>,
    private val audioState: MutableState<Int>,
    private val volumeState: MutableState<Float>,
    private val muteState: MutableState<Boolean>,
    private val fullscreenState: MutableState<Boolean>,
    private val context: Context,
    private val chromeState: MutableState<Boolean>,
    private val sleepState: MutableState<Long>,
    private val seekIndex: MutableIntState,
    private val pendingCounter: AtomicInteger,
    private val errorListener: PlayerErrorListener,
    private val bitrate: MutableFloatState,
    private val tickState: MutableState<Long>,
    private val lastPositionState: MutableState<Long>,
    private val stallDurationState: MutableState<Long>,
    private val bitrateHistoryState: MutableState<List<Float>>,
    private val liveState: MutableState<Boolean>
) : Function1<Int, Unit> {
    // p1 is the integer the caller supplies, and it reaches playbackStateCallback as
    // playbackState. The class overrides no equals, so two instances built from the same arguments
    // are different objects, yet they drive the same shared counters, Mutex and state. stallState
    // holds a nullable Long while stallDurationState holds a non-null one, so the two are not
    // interchangeable. bitrateHistoryState holds a read-only List, so changing it means assigning
    // a new list.
    override fun invoke(p1: Int): Unit = playbackStateCallback(autoPlay = autoPlay, loadingState = loadingState, settings = settings, errorState = errorState, retryState = retryState, stallState = stallState, attemptCounter = attemptCounter, scope = scope, bufferState = bufferState, progressState = progressState, repository = repository, startedFlag = startedFlag, seekState = seekState, durationState = durationState, pageIndex = pageIndex, reconnectCounter = reconnectCounter, mutex = mutex, speedState = speedState, qualityState = qualityState, subtitleState = subtitleState, audioState = audioState, volumeState = volumeState, muteState = muteState, fullscreenState = fullscreenState, context = context, chromeState = chromeState, sleepState = sleepState, seekIndex = seekIndex, pendingCounter = pendingCounter, errorListener = errorListener, bitrate = bitrate, tickState = tickState, lastPositionState = lastPositionState, stallDurationState = stallDurationState, bitrateHistoryState = bitrateHistoryState, liveState = liveState, playbackState = p1)
}
