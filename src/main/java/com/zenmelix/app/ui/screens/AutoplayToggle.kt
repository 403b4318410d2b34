/*
 * Shows the autoplay switch for playing the first source. Flipping it writes the new value to the
 * shared autoplay state, which sets the checked mark, and then to SettingsStore through
 * setAutoplay.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore

internal class AutoplayToggle(
    private val settings: SettingsStore,
    private val autoplay: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsToggleRow(
            icon = Icons.Filled.PlayArrow,
            title = "Autoplay",
            subtitle = "Play the first source automatically",
            checked = autoplay.value,
            onCheckedChange = remember(settings) { { value: Boolean ->
                autoplay.value = value
                // Because the handler is remembered with settings as its key, it is rebuilt only
                // when a different store instance arrives.
                settings.setAutoplay(value)
            } },
        )
    }
}
