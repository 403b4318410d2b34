/*
 * Picks the trailing cell for the Real-Debrid row from a configured flag captured at construction:
 * a text label when configured, otherwise a chevron icon.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textSecondary

/** Status cell for the Real-Debrid row — per-instance capture. */
internal class RdStatusContent(private val rdConfigured: Boolean) {
    @Composable
    operator fun invoke() {
        if (rdConfigured) {
            // The label takes its accent color from LocalPalette, read during composition, and
            // uses semibold labelMedium type.
            Text(
                "Under testing",
                style = MaterialTheme.typography.labelMedium,
                color = LocalPalette.current.accent,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            // The content description names the configure action for accessibility services.
            Icon(Icons.Filled.ChevronRight, contentDescription = "Configure Real-Debrid", tint = textSecondary)
        }
    }
}
