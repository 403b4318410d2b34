/*
 * Holds the resolved colours and flags used to draw the app. Only the first five values are
 * required; the rest default to dark text and glass colours, ONYX and WHITE.
 */
package com.zenmelix.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class AppPalette(
    val accent: Color,
    val accent2: Color,
    val background: Color,
    val panel: Color,
    val amoled: Boolean,
    val light: Boolean = false,
    val textPrimary: Color = DarkTextPrimary,
    val textSecondary: Color = DarkTextSecondary,
    val glassFill: Color = DarkGlassFill,
    val glassBorder: Color = DarkGlassBorder,
    val accentText: Color = accent,
    val appTheme: AppTheme = AppTheme.ONYX,
    val accentTheme: AccentTheme = AccentTheme.WHITE,
    val frosted: Boolean = true,
    val glowIntensity: Float = 1f,
    val onAccent: Color = Color.White,
) {
    /**
     * Rebuilt on each read, running left to right from accent to accent2.
     */
    val gradient: Brush
        get() = Brush.horizontalGradient(listOf(accent, accent2))
}
