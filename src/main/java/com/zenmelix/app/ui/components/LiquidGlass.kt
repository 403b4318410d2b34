package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.liquidGlassBottomSurface
import com.zenmelix.app.ui.theme.liquidGlassTopSurface

/**
 * Shared "liquid glass" helpers.
 *
 * When the palette is frosted or a blur strength is given, surfaces get translucent tinted layers,
 * a bright rim and a top sheen. Otherwise they fall back to a flat panel fill with a solid border.
 */
internal val LiquidRimBrush = Brush.linearGradient(
    listOf(
        Color.White.copy(alpha = 0.50f),
        Color.White.copy(alpha = 0.14f),
        Color.White.copy(alpha = 0.05f),
        Color.White.copy(alpha = 0.26f),
    ),
)

/** Soft shimmer across the top portion of a surface for a polished liquid look. */
internal fun Modifier.topSheen(alpha: Float = 0.06f, fraction: Float = 0.35f): Modifier = drawWithCache {
    val h = size.height * fraction
    // A zero height (empty layout or fraction 0) would give equal start and end points, so the
    // gradient end falls back to 1px.
    val brush = Brush.verticalGradient(
        listOf(Color.White.copy(alpha = alpha), Color.Transparent),
        startY = 0f,
        endY = if (h > 0f) h else 1f,
    )
    onDrawBehind { drawRect(brush) }
}

/** Liquid glass surface - translucent frosted tint, bright rim and a top sheen. */
@Composable
internal fun Modifier.liquidGlass(
    shape: Shape = RoundedCornerShape(28.dp),
    tint: Float = 0f,
    /**
     * Effect strength. Any value above 0 enables the glass look even when the palette is not frosted,
     * and in dark palettes it raises the strength of the surface highlights.
     */
    blur: Float = 0f,
): Modifier {
    val p = LocalPalette.current
    val accent2 = p.accent2
    val active = p.frosted || blur > 0f

    // Tint raises opacity up to a cap. For example, a dark palette with tint 0.2 gives top 0.46
    // and bottom 0.54, while tint 0.7 stops at 0.85 and 0.90.
    fun topColor() = if (!active) p.panel
    else if (p.light) p.panel.copy(alpha = (0.82f + tint).coerceAtMost(0.97f))
    else liquidGlassTopSurface(p.background).copy(alpha = (0.26f + tint).coerceAtMost(0.85f))

    fun bottomColor() = if (!active) p.panel
    else if (p.light) p.panel.copy(alpha = (0.90f + tint).coerceAtMost(0.98f))
    else liquidGlassBottomSurface(p.background).copy(alpha = (0.34f + tint).coerceAtMost(0.90f))

    // Clipping first confines the later full-bounds drawRect layers to the shape.
    return this
        .clip(shape)
        // Translucent panel tint instead of a flat fill when the glass look is active.
        .background(Brush.verticalGradient(listOf(topColor(), bottomColor())), shape)
        .then(if (tint > 0f) Modifier.background(Color.Black.copy(alpha = tint * 0.6f), shape) else Modifier)
        .drawWithCache {
            val sheen = when {
                !active -> Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, Color.Transparent))
                p.light -> Brush.verticalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.03f),
                        Color.Black.copy(alpha = 0.015f),
                        Color.Black.copy(alpha = 0.02f),
                    ),
                )
                else -> Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = (0.04f + blur).coerceAtMost(0.30f)),
                        Color.White.copy(alpha = (0.015f + blur * 0.5f).coerceAtMost(0.20f)),
                        Color.White.copy(alpha = (0.03f + blur).coerceAtMost(0.30f)),
                    ),
                )
            }
            onDrawBehind { drawRect(sheen) }
        }
        .then(if (active) Modifier.topSheen(alpha = 0.09f) else Modifier)
        // Faint accent glow spreading from the bottom-right corner.
        .drawWithCache {
            // The platform radial shader rejects a radius of zero, so empty layouts skip the glow;
            // a positive minDimension guarantees a positive maxDimension.
            if (size.minDimension > 0f && active) {
                val brush = Brush.radialGradient(
                    listOf(accent2.copy(alpha = 0.06f), Color.Transparent),
                    center = Offset(size.width, size.height),
                    radius = size.maxDimension,
                )
                onDrawBehind { drawRect(brush) }
            } else {
                // drawWithCache must always return a draw result, so the inactive path registers a
                // no-op.
                onDrawBehind { }
            }
        }
        .then(
            if (p.light || !active) {
                // Solid themed hairline for light palettes and the flat path.
                Modifier.border(1.dp, p.glassBorder, shape)
            } else {
                // Dark glass: luminous gradient rim.
                Modifier.border(1.dp, LiquidRimBrush, shape)
            },
        )
}
