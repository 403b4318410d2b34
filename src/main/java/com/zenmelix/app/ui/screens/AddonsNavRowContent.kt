/*
 * Renders the add-ons settings row. Its subtitle is filled with the installed add-on count and
 * enabledAddons. Clicking it closes the add-ons chooser and then navigates.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zenmelix.app.R
import com.zenmelix.app.data.db.InstalledAddon

internal class AddonsNavRowContent(
    private val enabledAddons: Int,
    private val onGoToAddons: () -> Unit,
    private val installedAddons: State<List<InstalledAddon>>,
    private val addonsChooserOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsNavRow(
            Icons.Filled.Extension,
            stringResource(R.string.settings_addons_title),
            stringResource(R.string.settings_addons_sub, installedAddons.value.size, enabledAddons),
            remember(onGoToAddons) {
                {
                    // The chooser flag is cleared before onGoToAddons runs. The lambda is
                    // remembered only by onGoToAddons, so it keeps the addonsChooserOpen of the
                    // instance that first built it.
                    addonsChooserOpen.value = false
                    onGoToAddons()
                }
            },
        )
    }
}
