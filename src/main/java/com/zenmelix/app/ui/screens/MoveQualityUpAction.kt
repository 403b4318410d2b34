/*
 * Swaps the quality at index with the previous one and stores the result in qualityOrder and
 * SettingsStore; as a Function0 it works directly as a click handler.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.SettingsStore

internal class MoveQualityUpAction(
    private val index: Int,
    private val settings: SettingsStore,
    private val qualityOrder: MutableState<List<String>>
) : Function0<Unit> {
    override fun invoke() {
        // Index 0 has no predecessor, so nothing happens.
        if (index > 0) {
            val l = qualityOrder.value.toMutableList()
            val tmp = l[index - 1]
            l[index - 1] = l[index]
            l[index] = tmp
            // A copied list, not an in-place edit, is what triggers recomposition.
            qualityOrder.value = l
            settings.qualityOrder = qualityOrder.value
        }
    }
}
