/*
 * Draws an icon in the palette accent, centred on a 40dp tile filled with that accent at 12%
 * opacity and rounded 12dp; the caller gives the content description.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.LocalPalette

/** The accent icon on a faint rounded tile, as the settings rows lead with. */
@Composable
internal fun SettingsIconTile(icon: ImageVector, contentDescription: String?) {
    // One accent value feeds both the tile fill and the icon tint, so they always match.
    val accent = LocalPalette.current.accent
    Box(
        Modifier.size(40.dp).background(accent.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // A 22dp icon in the 40dp tile leaves 9dp on each side; passing null as the description
        // marks the icon as decorative.
        Icon(icon, contentDescription = contentDescription, tint = accent, modifier = Modifier.size(22.dp))
    }
}
