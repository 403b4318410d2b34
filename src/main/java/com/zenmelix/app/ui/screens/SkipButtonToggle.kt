/*
 * Renders the switch that decides whether a skip button appears for intros, recaps and outros. The
 * caller's showSkip state supplies the checked value, and each change is passed on to
 * SettingsStore.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore

internal class SkipButtonToggle(
    private val settings: SettingsStore,
    private val showSkip: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsToggleRow(
            icon = Icons.Filled.FastForward,
            title = "Skip intro button",
            subtitle = "Show a skip button for intros, recaps and outros",
            checked = showSkip.value,
            onCheckedChange = remember(settings) { { value: Boolean ->
                showSkip.value = value
                // This call runs after the local write, so the switch reflects the tap first. The
                // handler is remembered against settings and reused across recompositions.
                settings.setShowSkipButton(value)
            } },
        )
    }
}
