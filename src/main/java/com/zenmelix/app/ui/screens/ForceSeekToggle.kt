/*
 * Shows the switch that lets seeking run on any stream. The choice is mirrored into the caller's
 * forceSeek state for display and into SettingsStore through setForceSeekAnyStream.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore

internal class ForceSeekToggle(
    private val settings: SettingsStore,
    private val forceSeek: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsToggleRow(
            icon = Icons.Filled.SwapHoriz,
            title = "Force seek on any stream",
            subtitle = "Seek even on sources that normally can't — far jumps may " +
                    "take a moment and use extra data",
            checked = forceSeek.value,
            onCheckedChange = remember(settings) { { value: Boolean ->
                forceSeek.value = value
                // The state write comes first, so the switch moves at once. The handler is
                // remembered per settings instance and kept across recompositions, and it writes
                // both copies on every toggle.
                settings.setForceSeekAnyStream(value)
            } },
        )
    }
}
