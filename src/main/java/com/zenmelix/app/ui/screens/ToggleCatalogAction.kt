/*
 * Click handler that flips one catalog's Home visibility. It persists the inverted value, records
 * it in the shared ticks map under the given key, and marks the screen as changed.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.CatalogRef
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository

internal class ToggleCatalogAction(
    private val on: Boolean,
    private val settings: SettingsStore,
    private val selected: StreamRepository.HomeCatalogChoice,
    private val catalog: CatalogRef,
    private val key: String,
    private val ticks: MutableState<Map<String, Boolean>>,
    private val changed: MutableState<Boolean>
) : () -> Unit {
    /**
     * The new state is the inverse of the captured on, so on true stores false. The key is passed
     * in and must match the "addonId|type|id" form the header row uses.
     */
    override fun invoke() { val n = !on; settings.setCatalogOnHome(selected.addonId, catalog.id, n, catalog.type); ticks.value = ticks.value + (key to n); changed.value = true }
}
