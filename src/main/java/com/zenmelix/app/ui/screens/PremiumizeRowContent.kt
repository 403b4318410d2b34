/*
 * Produces the Premiumize settings row; accountState pairs the configured flag fixed at
 * construction with the Premiumize key status read from settings when invoked.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.debrid.DebridSupport

/** Premiumize row — per-instance capture. */
internal class PremiumizeRowContent(
    private val premiumizeConfigured: Boolean,
    private val settings: SettingsStore,
    private val showPremiumizeDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Tapping sets the shared dialog flag to true and never clears it.
        UnderTestingDebridRow(
            name = "Premiumize",
            state = DebridSupport.accountState(premiumizeConfigured, settings.premiumizeKeyStatus),
            configured = premiumizeConfigured,
            onClick = { showPremiumizeDialog.value = true },
        )
    }
}
