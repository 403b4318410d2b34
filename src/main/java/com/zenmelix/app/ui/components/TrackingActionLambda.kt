package com.zenmelix.app.ui.components

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Packs the arguments so runTrackingAction can be passed as a no-argument callback.
 */
private class TrackingActionLambda(
    private val enabled: Boolean,
    private val state: TrackingUiState,
    private val type: String,
    private val metaId: String,
    private val name: String,
    private val extra: String?,
    private val count: Int?,
    private val scope: CoroutineScope,
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        // Every call reuses the values fixed when this object was built.
        runTrackingAction(enabled, state, type, metaId, name, extra, count, scope, context)
    }
}

/**
 * The Simkl status action of the sheet: sets [status] on Simkl (a null status takes the title off
 * Simkl) and moves the selection once the write reports ok. Does nothing while not [enabled].
 */
internal fun runTrackingAction(
    enabled: Boolean,
    state: TrackingUiState,
    type: String,
    metaId: String,
    name: String,
    status: String?,
    year: Int?,
    scope: CoroutineScope,
    context: Context,
) {
    if (!enabled) return
    runWrite(state, scope, context) {
        val out = if (status == null) state.writes.simklRemove(type, metaId, name, year ?: 0)
        else state.writes.simklSetStatus(type, metaId, name, status, year ?: 0)
        if (out.ok) state.simklStatus = status
        out
    }
}
