/*
 * Draws a bold "Save" label in the palette's accent color; the RowScope receiver lets it be called
 * only inside a row's content.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.zenmelix.app.ui.theme.AppPalette

@Composable
internal fun RowScope.ProfileEditSaveText(palette: AppPalette) {
    Text(
        text = "Save",
        color = palette.accent,
        fontWeight = FontWeight.Bold
    )
}
