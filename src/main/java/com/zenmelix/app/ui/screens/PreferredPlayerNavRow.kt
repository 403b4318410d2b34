/*
 * Shows a tappable row that names the preferred player and opens a picker when tapped.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.PlayerChoice
import com.zenmelix.app.data.SettingsStore

internal class PreferredPlayerNavRow(
    private val settings: SettingsStore,
    private val playerPickerOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The subtitle turns the stored player name into a PlayerChoice and shows its label,
        // reading it again on each composition. A click only sets playerPickerOpen to true, and
        // the row never resets it.
        SettingsNavRow(
            icon = Icons.Filled.OpenInNew,
            title = "Preferred player",
            subtitle = "Currently: ${PlayerChoice.fromName(settings.preferredPlayer).label}",
            onClick = remember { { playerPickerOpen.value = true } },
        )
    }
}
