/*
 * Renders one row of a settings lazy list. Tapping it passes the held chooser state and true to
 * setAddonsChooserOpen.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyItemScope

internal class AddonsNavItem(
    private val addonsChooserOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The click lambda captures the MutableState the caller passed in, so the chooser flag
        // changes in state the caller also holds.
        SettingsNavRow(
            icon = Icons.Filled.Extension,
            title = "Addons & Integrations",
            subtitle = "Manage addons · Integrations",
            onClick = { setAddonsChooserOpen(addonsChooserOpen, true) },
        )
    }
}
