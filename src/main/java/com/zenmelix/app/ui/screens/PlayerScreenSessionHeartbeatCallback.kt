/*
 * Gathers a coroutine scope, the repository, the settings, and the session, position, timing and
 * page state into one no-argument function returning Any. lastTickMillis and startMillis are
 * MutableLongState holding primitive longs, while the other Long values sit in generic
 * MutableState holders.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.CoroutineScope

// Captured state for the session heartbeat callback.
internal class PlayerScreenSessionHeartbeatCallback(
    private val scope: CoroutineScope,
    private val sessionState: MutableState<String?>,
    private val repository: StreamRepository,
    private val positionState: MutableState<Long>,
    private val settings: SettingsStore,
    private val lastSeenState: MutableState<Long>,
    private val lastTickMillis: MutableLongState,
    private val elapsedState: MutableState<Long>,
    private val heartbeatState: MutableState<Int>,
    private val resumeState: MutableState<Long>,
    private val timerState: MutableState<Long>,
    private val pageIndex: MutableIntState,
    private val startMillis: MutableLongState
) : Function0<Any> {
    /**
     * Forwards all thirteen fields by name to sessionHeartbeatCallback. sessionState may hold
     * null, and this class passes it on without a check.
     */
    override fun invoke(): Any = sessionHeartbeatCallback(scope = scope, sessionState = sessionState, repository = repository, positionState = positionState, settings = settings, lastSeenState = lastSeenState, lastTickMillis = lastTickMillis, elapsedState = elapsedState, heartbeatState = heartbeatState, resumeState = resumeState, timerState = timerState, pageIndex = pageIndex, startMillis = startMillis)
}
