/*
 * Turns one Video and thirty-four other references into a no-argument function returning Any that
 * hands them to playbackSetupCallback. Video and autoPlay are fixed when the instance is built, so
 * another video or a changed autoplay choice takes a new instance. The atomic start flag and
 * counters, the Mutex and the state holders are shared by reference. This class adds no state of
 * its own, so calling it again works on the same objects.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Video
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Captured state for the playback setup callback of a video.
internal class PlayerScreenPlaybackSetupCallback(
    private val video: Video,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val startedFlag: AtomicBoolean,
    private val scope: CoroutineScope,
    private val retryState: MutableState<Unit?>,
    private val stallState: MutableState<Long?>,
    private val bufferState: MutableState<Float>,
    private val repository: StreamRepository,
    private val progressState: MutableState<Long>,
    private val pageIndex: MutableIntState,
    private val seekState: MutableState<Long>,
    private val durationState: MutableState<Long>,
    private val attemptCounter: AtomicInteger,
    private val reconnectCounter: AtomicInteger,
    private val pendingRetryState: MutableState<PlaybackAttempt?>,
    private val speedState: MutableState<Float>,
    private val mutex: Mutex,
    private val autoPlay: Boolean,
    private val qualityState: MutableState<PlaybackQuality>,
    private val subtitleState: MutableState<Int>,
    private val audioState: MutableState<Int>,
    private val volumeState: MutableState<Float>,
    private val muteState: MutableState<Boolean>,
    private val fullscreenState: MutableState<Boolean>,
    private val chromeState: MutableState<Boolean>,
    private val settings: SettingsStore,
    private val context: Context,
    private val sleepState: MutableState<Long>,
    private val lastPositionState: MutableState<Long>,
    private val seekIndex: MutableIntState,
    private val pendingCounter: AtomicInteger,
    private val errorListener: PlayerErrorListener,
    private val bitrate: MutableFloatState,
    private val tickState: MutableState<Long>
) : Function0<Any> {
    // Forwards every field by name to playbackSetupCallback. pageIndex and seekIndex are
    // MutableIntState and bitrate is a MutableFloatState, which hold primitives without boxing,
    // while the rest are generic MutableState. Many of those share a type, such as the Long
    // holders for progress, seek, duration, sleep, last position and tick, so the compiler cannot
    // catch two of them swapped where the instance is constructed.
    override fun invoke(): Any = playbackSetupCallback(video = video, loadingState = loadingState, errorState = errorState, startedFlag = startedFlag, scope = scope, retryState = retryState, stallState = stallState, bufferState = bufferState, repository = repository, progressState = progressState, pageIndex = pageIndex, seekState = seekState, durationState = durationState, attemptCounter = attemptCounter, reconnectCounter = reconnectCounter, pendingRetryState = pendingRetryState, speedState = speedState, mutex = mutex, autoPlay = autoPlay, qualityState = qualityState, subtitleState = subtitleState, audioState = audioState, volumeState = volumeState, muteState = muteState, fullscreenState = fullscreenState, chromeState = chromeState, settings = settings, context = context, sleepState = sleepState, lastPositionState = lastPositionState, seekIndex = seekIndex, pendingCounter = pendingCounter, errorListener = errorListener, bitrate = bitrate, tickState = tickState)
}
