/*
 * Renders the settings switch for auto-playing the next episode. The caller's autoPlayNext state
 * drives the checked mark, and each tap writes the new value to that state and then passes it to
 * SettingsStore.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore

internal class AutoPlayNextToggle(
    private val settings: SettingsStore,
    private val autoPlayNext: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsToggleRow(
            icon = Icons.Filled.SkipNext,
            title = "Auto-play next episode",
            subtitle = "Start the next episode when one finishes",
            checked = autoPlayNext.value,
            onCheckedChange = remember(settings) { { value: Boolean ->
                autoPlayNext.value = value
                // The state write comes first, so the switch redraws from autoPlayNext straight
                // away. The handler is remembered with settings as its key and reused across
                // recompositions.
                settings.setAutoPlayNext(value)
            } },
        )
    }
}
