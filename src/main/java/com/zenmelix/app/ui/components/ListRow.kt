/*
 * Draws one full-width row that responds to taps and TV focus: an optional icon, a weighted text
 * column, and a trailing check for a selected option. The selected flag is used only when
 * supportsSupported is also true, so a caller that passes selected alone gets a plain row.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * One tappable row of a sheet or picker: an optional leading [icon] (drawn in [tint], or the
 * primary text color), the [title] and an optional [supporting] line. With [supportsSupported]
 * the row is a selectable option and shows a check mark while [selected].
 */
@Composable
fun ListRow(
    title: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    supporting: String? = null,
    tint: Color? = null,
    supportsSupported: Boolean = false,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    val accent = LocalPalette.current.accent
    // Modifier order matters here: clip comes before clickable so the press ripple stays inside
    // the rounded corners, and padding comes after clickable so the padded area is part of the tap
    // target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .tvFocusRing(shape)
            .clip(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon the text starts right at the row's left padding, because the 14dp spacer is
        // only added beside an icon.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = tint ?: textPrimary, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(14.dp))
        }
        // Weight 1 gives the text all the width left after the icon and check, which keeps the
        // check pinned to the end.
        Column(Modifier.weight(1f)) {
            // The title takes the accent only for a selected option. Otherwise tint colours the
            // title as well as the icon (a red tint colours both), falling back to the primary
            // text colour.
            Text(
                title,
                color = if (supportsSupported && selected) accent else tint ?: textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (supportsSupported && selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            // A null, empty or whitespace-only supporting line is skipped, so the row stays one
            // line high.
            if (!supporting.isNullOrBlank()) {
                Text(supporting, color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (supportsSupported && selected) {
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Filled.Check, contentDescription = "Selected", tint = accent, modifier = Modifier.size(20.dp))
        }
    }
}
