/*
 * Renders the keep-screen-on switch. Its checked mark comes from the shared keepScreenOn state,
 * and each change is written there and then passed to SettingsStore.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessHigh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore

internal class KeepScreenOnToggle(
    private val settings: SettingsStore,
    private val keepScreenOn: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsToggleRow(
            icon = Icons.Filled.BrightnessHigh,
            title = "Keep screen on",
            subtitle = "Prevent the screen from sleeping while playing",
            checked = keepScreenOn.value,
            onCheckedChange = remember(settings) { { value: Boolean ->
                keepScreenOn.value = value
                // The handler is remembered only against settings, so it stays the same lambda
                // across recompositions. It writes both copies on every call, even when the value
                // equals the current one.
                settings.setKeepScreenOn(value)
            } },
        )
    }
}
