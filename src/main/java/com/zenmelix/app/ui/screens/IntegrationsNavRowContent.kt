/*
 * Shows the integrations navigation row. Its click first sets addonsChooserOpen to false and then
 * calls onGoToIntegrations.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class IntegrationsNavRowContent(
    private val onGoToIntegrations: () -> Unit,
    private val addonsChooserOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsNavRow(
            Icons.Filled.Link,
            "Integrations",
            "TorBox debrid and more",
            remember(onGoToIntegrations) {
                {
                    // The lambda is keyed only on onGoToIntegrations. A new addonsChooserOpen
                    // passed with the same callback is ignored, and the earlier instance's flag is
                    // cleared.
                    addonsChooserOpen.value = false
                    onGoToIntegrations()
                }
            },
        )
    }
}
