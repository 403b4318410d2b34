package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.zenmelix.app.ui.theme.LocalPalette

/**
 * Full-screen page background: the palette background with two soft accent glows, one from the
 * top-left corner (accent) and one from the bottom-right (accent2). Their strength follows the
 * palette's glowIntensity, so Onyx and non-frosted palettes (intensity 0) stay flat.
 */
@Composable
fun GlowBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val p = LocalPalette.current
    val glow = p.glowIntensity.coerceIn(0f, 2f)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(p.background)
            .drawWithCache {
                // A zero-sized layout would give the radial shader a zero radius, which it rejects.
                if (glow <= 0f || size.minDimension <= 0f) {
                    onDrawBehind { }
                } else {
                    val top = Brush.radialGradient(
                        listOf(p.accent.copy(alpha = (0.10f * glow).coerceAtMost(0.3f)), Color.Transparent),
                        center = Offset(0f, 0f),
                        radius = size.maxDimension * 0.7f,
                    )
                    val bottom = Brush.radialGradient(
                        listOf(p.accent2.copy(alpha = (0.07f * glow).coerceAtMost(0.2f)), Color.Transparent),
                        center = Offset(size.width, size.height),
                        radius = size.maxDimension * 0.6f,
                    )
                    onDrawBehind {
                        drawRect(top)
                        drawRect(bottom)
                    }
                }
            },
        content = content,
    )
}
