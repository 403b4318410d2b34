/*
 * Renders a bold button label in the current palette's accent color, choosing its text from the
 * add state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.zenmelix.app.ui.theme.LocalPalette

internal class ImportBundleDialogLabel(private val state: AddUiState) {
    @Composable
    fun RowScope.Content() {
        // Every state except Adding shows the install-all text.
        val text = if (state is AddUiState.Adding) "Installing…" else "Install all"
        val palette = LocalPalette.current
        Text(text = text, color = palette.accent, fontWeight = FontWeight.Bold)
    }
}
