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
