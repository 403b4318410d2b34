/*
 * Radio-button click handler that makes this choice's addon the Home meta provider, both in
 * settings and in the provider-id UI state, while skipping an already selected choice.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository

internal class HomeCatalogPickerChoiceRadioClick(
    private val selected: Boolean,
    private val settings: SettingsStore,
    private val choice: StreamRepository.HomeCatalogChoice,
    private val providerIdState: MutableState<String?>,
    private val changedState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Because selected is captured at construction, a rebuilt handler is needed to see a new
     * selection. Clicking the selected radio is a no-op.
     */
    override fun invoke() { if (!selected) { settings.setHomeMetaProviderAddonId(choice.addonId); providerIdState.value = choice.addonId; changedState.value = true } }
}
