/*
 * Draws a fixed 40dp round glass button with a centered 20dp icon, using CircleShape for the focus
 * ring, the glass and the click area alike.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.tv.tvFocusRing

/** Round 40dp liquid-glass button holding one icon. */
@Composable
fun GlassIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = textPrimary,
) {
    // The caller's modifier is applied first, so any padding it adds lies outside the 40dp circle.
    Box(
        modifier = modifier
            .size(40.dp)
            .tvFocusRing(CircleShape)
            .liquidGlass(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 20dp icon leaves a 10dp glass margin on every side; a null contentDescription marks
        // it as decorative for accessibility.
        Icon(icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(20.dp))
    }
}
