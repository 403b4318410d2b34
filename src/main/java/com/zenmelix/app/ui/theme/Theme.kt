/*
 * Turns an AppPalette into a Material3 color scheme and exposes both to the content: the palette
 * through LocalPalette for the semantic getters, and the scheme through MaterialTheme for Material
 * components.
 */
package com.zenmelix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * With no palette argument it reuses whatever LocalPalette already holds, so a nested call keeps
 * the outer palette; only the light flag picks the scheme, not palette.light.
 */
@Composable
fun ZenmeLixTheme(
    palette: AppPalette = LocalPalette.current,
    light: Boolean = false,
    content: @Composable () -> Unit
) {
    // Build a Material3 scheme that follows the resolved palette, so Material
    // components inherit the active theme.
    val scheme = if (light) {
        // Only the accent roles follow the palette; background, surface and text use the same
        // fixed warm light values that paletteFor uses for light.
        lightColorScheme(
            primary = palette.accent,
            onPrimary = Color(0xFF04120B),
            secondary = palette.accent2,
            onSecondary = Color(0xFF04120B),
            tertiary = palette.accent2,
            background = Color(0xFFF4EFE6),
            onBackground = Color(0xFF171A20),
            surface = Color(0xFFFFFBF2),
            onSurface = Color(0xFF171A20),
            surfaceVariant = Color(0xFFEAE3D3),
            onSurfaceVariant = Color(0xFF6F6A5E),
            error = Color(0xFFB3261E),
            outline = Color(0xFFD8D0BE)
        )
    } else {
        // Surfaces, text and outline follow the palette; surfaceVariant becomes near-black when
        // amoled.
        darkColorScheme(
            primary = palette.accent,
            onPrimary = Color(0xFF062025),
            secondary = palette.accent2,
            onSecondary = Color(0xFF2A0A22),
            tertiary = palette.accent2,
            background = palette.background,
            onBackground = palette.textPrimary,
            surface = palette.panel,
            onSurface = palette.textPrimary,
            surfaceVariant = Color(if (palette.amoled) 0xFF111111 else 0xFF39434F),
            onSurfaceVariant = palette.textSecondary,
            error = Color(0xFFFF6B6B),
            outline = palette.glassBorder
        )
    }

    // Inside content, TextPrimary, GlassWhite and the other getters resolve to this palette.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(
            colorScheme = scheme,
            content = content
        )
    }
}
