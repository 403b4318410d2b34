/*
 * Chooses the add-addon button's label from the add state: "Adding…" while an add runs, otherwise
 * "Add", drawn bold in the palette's accent color.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.zenmelix.app.ui.theme.localPalette

@Composable
internal fun RowScope.AddAddonButtonLabel(
    state: AddUiState,
) {
    // The else branch catches every other AddUiState, so any new state falls back to "Add".
    val text =
        when (state) {
            is AddUiState.Adding -> "Adding…"

            else -> "Add"
        }

    Text(text, color = localPalette.current.accent, fontWeight = FontWeight.Bold)
}
