/*
 * Draws one entry of the ranked quality list: its position, an icon, the quality name, and up and
 * down buttons. Those buttons reorder the shared qualityOrder through MoveQualityUpAction and
 * MoveQualityDownAction. Each button's enabled flag uses the same bound as its action's guard, so
 * the first row cannot move up and the last row cannot move down. A swap replaces qualityOrder
 * with a new list, so the rows are drawn again with their new indices.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

@Composable
internal fun QualityRow(
    index: Int,
    quality: String,
    settings: SettingsStore,
    qualityOrder: MutableState<List<String>>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Index is zero-based, so index 0 shows as "1"; the fixed 28dp width keeps the icons and
        // names lined up across ranks.
        Text(
            "" + (index + 1),
            color = textSecondary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(28.dp),
            style = MaterialTheme.typography.titleMedium
        )
        // A null contentDescription marks the icon as decorative for accessibility services.
        Icon(
            Icons.Filled.HighQuality,
            contentDescription = null,
            tint = LocalPalette.current.accent,
            modifier = Modifier.size(22.dp)
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name the leftover width, which pushes both buttons to the row's
        // end.
        Text(
            quality,
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f)
        )
        // A new action is built on each recomposition and captures the index current at that time.
        IconButton(onClick = MoveQualityUpAction(index, settings, qualityOrder), enabled = index > 0) {
            Icon(Icons.Filled.ArrowUpward, "Up", tint = MaterialTheme.colorScheme.onSurface)
        }
        // With 4 entries, only indices 0 to 2 enable Down.
        IconButton(
            onClick = MoveQualityDownAction(index, settings, qualityOrder),
            enabled = index < qualityOrder.value.size - 1
        ) {
            Icon(Icons.Filled.ArrowDownward, "Down", tint = MaterialTheme.colorScheme.onSurface)
        }
    }
}
