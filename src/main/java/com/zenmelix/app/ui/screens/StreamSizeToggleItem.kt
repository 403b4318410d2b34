/*
 * Shows an on/off row for the streamSizeBadges setting inside a lazy list item, so the switch
 * follows local state and each change is saved to the store.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.zenmelix.app.data.SettingsStore

/** Show (or hide) a stream's file size on its card, when it has one. */
@Composable
fun LazyItemScope.StreamSizeToggleItem(settings: SettingsStore) {
    // The stored value is read only when this row first enters composition, since remember has no
    // key; after that the switch follows this copy alone.
    val shown = remember { mutableStateOf(settings.streamSizeBadges) }
    // Toggling off sets both the local copy and streamSizeBadges to false in one step.
    SettingsToggleRow(
        icon = Icons.Filled.Storage,
        title = "Size",
        subtitle = "Show a stream's file size on its card, when it has one",
        checked = shown.value,
        onCheckedChange = { shown.value = it; settings.streamSizeBadges = it },
    )
}
