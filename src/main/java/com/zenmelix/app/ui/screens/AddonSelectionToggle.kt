/*
 * Adds the addon's id to the shared selection set when it is absent and removes it when present,
 * so repeated calls flip its membership.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zenmelix.app.data.db.InstalledAddon

/**
 * Toggles [addon]'s membership in the shared [selectedIds] set.
 */
internal class AddonSelectionToggle(
    private val addon: InstalledAddon,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        var currentSelected by selectedIds
        // Assigning a new set rather than mutating the old one writes the MutableState, so readers
        // of the selection recompose.
        currentSelected = if (addon.id in currentSelected) {
            currentSelected - addon.id
        } else {
            currentSelected + addon.id
        }
    }
}
