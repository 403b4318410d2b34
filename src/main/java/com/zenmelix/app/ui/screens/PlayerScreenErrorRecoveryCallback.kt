/*
 * Packs twenty-nine references taken at construction into a no-argument function that returns Any,
 * so this recovery step can be stored or passed on as one object. The atomic flag and counters,
 * the Mutex and the Compose state holders are kept by reference. Whatever the called function
 * changes in them stays visible to other code holding the same objects, and repeated calls see the
 * results of earlier ones. autoPlay is a plain Boolean copied at construction, so a changed
 * setting needs a new instance.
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

// Captured state for the error recovery callback.
internal class PlayerScreenErrorRecoveryCallback(
    private val startedFlag: AtomicBoolean,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val retryState: MutableState<Unit?>,
    private val attemptCounter: AtomicInteger,
    private val scope: CoroutineScope,
    private val reconnectCounter: AtomicInteger,
    private val stallState: MutableState<Long?>,
    private val mutex: Mutex,
    private val repository: StreamRepository,
    private val autoPlay: Boolean,
    private val bufferState: MutableState<Float>,
    private val progressState: MutableState<Long>,
    private val seekState: MutableState<Long>,
    private val durationState: MutableState<Long>,
    private val speedState: MutableState<Float>,
    private val qualityState: MutableState<PlaybackQuality>,
    private val subtitleState: MutableState<Int>,
    private val audioState: MutableState<Int>,
    private val volumeState: MutableState<Float>,
    private val settings: SettingsStore,
    private val context: Context,
    private val muteState: MutableState<Boolean>,
    private val fullscreenState: MutableState<Boolean>,
    private val pageIndex: MutableIntState,
    private val pendingCounter: AtomicInteger,
    private val errorListener: PlayerErrorListener,
    private val bitrate: MutableFloatState,
    private val tickState: MutableState<Long>
) : Function0<Any> {
    /**
     * Forwards all fields by name to errorRecoveryCallback. The names pin each field to its
     * parameter here, but progressState, seekState, durationState and tickState share a type, so a
     * swap where the instance is built would still compile.
     */
    override fun invoke(): Any = errorRecoveryCallback(startedFlag = startedFlag, loadingState = loadingState, errorState = errorState, retryState = retryState, attemptCounter = attemptCounter, scope = scope, reconnectCounter = reconnectCounter, stallState = stallState, mutex = mutex, repository = repository, autoPlay = autoPlay, bufferState = bufferState, progressState = progressState, seekState = seekState, durationState = durationState, speedState = speedState, qualityState = qualityState, subtitleState = subtitleState, audioState = audioState, volumeState = volumeState, settings = settings, context = context, muteState = muteState, fullscreenState = fullscreenState, pageIndex = pageIndex, pendingCounter = pendingCounter, errorListener = errorListener, bitrate = bitrate, tickState = tickState)
}
