/*
 * A Compose dispose result that tells the feedback tracker the screen was exited when its effect
 * is disposed.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.zenmelix.app.data.FeedbackSupport

class FeedbackExitDisposable(
    private val feedbackTracker: FeedbackSupport.Tracker,
) : DisposableEffectResult {
    override fun dispose() {
        feedbackTracker.onScreenExit()
    }
}
