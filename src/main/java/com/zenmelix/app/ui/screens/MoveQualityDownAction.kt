/*
 * Swaps the quality at index with the next one and stores the result in qualityOrder and
 * SettingsStore; as a Function0 it works directly as a click handler.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.SettingsStore

internal class MoveQualityDownAction(
    private val index: Int,
    private val settings: SettingsStore,
    private val qualityOrder: MutableState<List<String>>
) : Function0<Unit> {
    override fun invoke() {
        // The last entry has no successor, so nothing happens; with a size of 3, only index 0 or 1
        // swaps.
        if (index < qualityOrder.value.size - 1) {
            // Assigning a new list makes the MutableState register a change.
            val l = qualityOrder.value.toMutableList()
            val tmp = l[index + 1]
            l[index + 1] = l[index]
            l[index] = tmp
            qualityOrder.value = l
            settings.qualityOrder = qualityOrder.value
        }
    }
}
