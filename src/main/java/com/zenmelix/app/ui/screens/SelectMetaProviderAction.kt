package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository

/**
 * Does nothing when this choice is already the provider, so reselecting it neither rewrites
 * settings nor sets changed.
 */
private class SelectMetaProviderAction(
    private val isProvider: Boolean,
    private val settings: SettingsStore,
    private val choice: StreamRepository.HomeCatalogChoice,
    private val providerId: MutableState<String>,
    private val changed: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { if (!isProvider) { settings.setHomeMetaProviderAddonId(choice.addonId); providerId.value = choice.addonId; changed.value = true } }
}
