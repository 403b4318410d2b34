package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.SettingsStore

// Hides the controls in picture-in-picture and reapplies the subtitle style to the view.
internal suspend fun subtitleStyleUpdate(
    inPip: State<Boolean>,
    showControls: MutableState<Boolean>,
    playerView: MutableState<PlayerView?>,
    settings: SettingsStore,
) {
    // Controls are forced hidden in picture-in-picture; leaving it does not show them again here.
    if (inPip.value) showControls.value = false
    // No view yet: styling is skipped.
    playerView.value?.let { view ->
        PlayerScreenFeatureSupport.applySubtitleStyle(settings, inPip, view)
    }
}
