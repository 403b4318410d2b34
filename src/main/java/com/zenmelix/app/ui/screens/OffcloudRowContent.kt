/*
 * Shows the Offcloud row, passing UnderTestingDebridRow the captured configured flag, a state
 * derived from it and the stored Offcloud key status, and a handler that sets the dialog flag.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.debrid.DebridSupport

/** Offcloud row — per-instance capture. */
internal class OffcloudRowContent(
    private val offcloudConfigured: Boolean,
    private val settings: SettingsStore,
    private val showOffcloudDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The flag is only ever set to true here.
        UnderTestingDebridRow(
            name = "Offcloud",
            state = DebridSupport.accountState(offcloudConfigured, settings.offcloudKeyStatus),
            configured = offcloudConfigured,
            onClick = { showOffcloudDialog.value = true },
        )
    }
}
