/*
 * Switch callback that sets one catalog's Home visibility to the value the switch reports. It then
 * stores that value in settings and in the shared ticks map and flags a change.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.CatalogRef
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository

internal class ToggleCatalogSwitchAction(
    private val settings: SettingsStore,
    private val selected: StreamRepository.HomeCatalogChoice,
    private val catalog: CatalogRef,
    private val key: String,
    private val ticks: MutableState<Map<String, Boolean>>,
    private val changed: MutableState<Boolean>
) : (Boolean) -> Unit {
    /**
     * Unlike the click action, this uses the incoming on as is and inverts nothing, so a repeated
     * call with the same value just rewrites it.
     */
    override fun invoke(on: Boolean) { settings.setCatalogOnHome(selected.addonId, catalog.id, on, catalog.type); ticks.value = ticks.value + (key to on); changed.value = true }
}
