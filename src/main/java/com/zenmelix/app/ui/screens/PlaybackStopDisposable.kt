/*
 * On disposal, detaches all playback bridges and, only when not running on TV, stops the playback
 * service for the given context.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.zenmelix.app.data.PlaybackBridge
import com.zenmelix.app.data.PlaybackService

class PlaybackStopDisposable(
    private val isTv: Boolean,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Make sure no system session / notification lingers.
        PlaybackBridge.detachAll()
        if (!isTv) PlaybackService.stop(context)
    }
}
