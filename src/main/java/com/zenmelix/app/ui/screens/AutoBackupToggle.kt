/*
 * Renders the auto-backup switch row and keeps two copies of the setting in step: the in-memory
 * state that drives the checked mark and the value persisted in the settings store.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore

class AutoBackupToggle(
    private val settings: SettingsStore,
    private val autoBackup: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        SettingsToggleRow(
            icon = Icons.Filled.Sync,
            title = "Auto backup",
            subtitle = "Back up silently when the app opens",
            checked = autoBackup.value,
            onCheckedChange = remember(settings) {
                { on: Boolean ->
                    autoBackup.value = on
                    // This runs after the state write, so the store and the switch always receive
                    // the same value.
                    settings.setAutoBackupEnabled(on)
                }
            }
        )
    }
}
