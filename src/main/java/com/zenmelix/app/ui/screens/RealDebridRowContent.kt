/*
 * Shows the Real-Debrid row; its subtitle and trailing status both follow the captured configured
 * flag, and a tap sets the dialog flag.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Real-Debrid row; tapping opens its configure dialog. */
private class RealDebridRowContent(
    private val rdConfigured: Boolean,
    private val showRdDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The trailing slot builds a new RdStatusContent with the same flag and invokes it at
        // once.
        SettingsStaticRow(
            icon = Icons.Filled.Bolt,
            title = "Real-Debrid",
            subtitle = if (rdConfigured) "Key saved — under testing, not active" else "Under testing — coming soon",
            trailing = { RdStatusContent(rdConfigured)() },
            onClick = { showRdDialog.value = true },
        )
    }
}
