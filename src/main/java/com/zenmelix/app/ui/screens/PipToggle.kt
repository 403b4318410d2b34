/*
 * Renders the picture-in-picture switch and keeps the caller's pipEnabled state and SettingsStore
 * in step. The state feeds the checked mark, and every change updates it before calling
 * setPipEnabled.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore

internal class PipToggle(
    private val settings: SettingsStore,
    private val pipEnabled: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsToggleRow(
            icon = Icons.Filled.PictureInPicture,
            title = "Picture-in-Picture",
            subtitle = "Float the video when you leave the player",
            checked = pipEnabled.value,
            onCheckedChange = remember(settings) { { value: Boolean ->
                pipEnabled.value = value
                // The handler is remembered with settings as its key. A new store instance gets a
                // fresh handler, while other recompositions reuse this one.
                settings.setPipEnabled(value)
            } },
        )
    }
}
