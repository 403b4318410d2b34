package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Auto-hides the visible on-screen controls after 3.5 seconds unless they are locked.
suspend fun hideControlsAfterDelay(showControls: MutableState<Boolean>, locked: MutableState<Boolean>) {
    // Nothing to hide if already hidden; locked controls stay visible.
    if (!showControls.value || locked.value) return
    delay(3_500L)
    showControls.value = false
}
