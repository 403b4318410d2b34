/*
 * Builds the AllDebrid settings row from a configured flag fixed at construction plus the stored
 * key status, raising a shared dialog flag on tap.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.debrid.DebridSupport

/** AllDebrid row — per-instance capture. */
private class AllDebridRowContent(
    private val allDebridConfigured: Boolean,
    private val settings: SettingsStore,
    private val showAllDebridDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The tap only sets the flag to true; resetting it falls to the state's owner.
        UnderTestingDebridRow(
            name = "AllDebrid",
            state = DebridSupport.accountState(allDebridConfigured, settings.allDebridKeyStatus),
            configured = allDebridConfigured,
            onClick = { showAllDebridDialog.value = true },
        )
    }
}
