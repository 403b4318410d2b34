/*
 * Draws the Debrid-Link row; its state merges the configured flag captured at construction with
 * the key status read from settings on each call, and a tap sets the dialog flag.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.debrid.DebridSupport

/** Debrid-Link row — per-instance capture. */
internal class DebridLinkRowContent(
    private val debridLinkConfigured: Boolean,
    private val settings: SettingsStore,
    private val showDebridLinkDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // To show a changed configured flag, build a new instance.
        UnderTestingDebridRow(
            name = "Debrid-Link",
            state = DebridSupport.accountState(debridLinkConfigured, settings.debridLinkKeyStatus),
            configured = debridLinkConfigured,
            onClick = { showDebridLinkDialog.value = true },
        )
    }
}
