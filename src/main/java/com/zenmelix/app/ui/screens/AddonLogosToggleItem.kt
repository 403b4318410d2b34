/*
 * Renders the addon-logos switch: it is seeded once from SettingsStore.streamAddonLogos, and each
 * toggle writes the new value to the local state and to the store.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.zenmelix.app.data.SettingsStore

/** Settings toggle: show each addon's logo on its Sources tab. */
@Composable
internal fun LazyItemScope.AddonLogosToggleItem(
    settings: SettingsStore
) {
    // remember with no keys reads the store only on first composition, so a later change to
    // streamAddonLogos made elsewhere does not reach this switch.
    val state = remember { mutableStateOf(settings.streamAddonLogos) }
    val v = state.value
    SettingsToggleRow(
        icon = Icons.Filled.Image,
        title = "Addon logos",
        subtitle = "Show each addon's logo on its Sources tab",
        checked = v,
        onCheckedChange = { nv ->
            state.value = nv
            settings.streamAddonLogos = nv
        }
    )
}
