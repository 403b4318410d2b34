package com.zenmelix.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.graphics.Color

// Lower-case theme tokens read by the screens and components. Each one resolves from the active
// palette (LocalPalette), so light themes invert them like the TextPrimary/GlassBorder colors.

/** Same local as [LocalPalette]. */
val localPalette: ProvidableCompositionLocal<AppPalette>
    get() = LocalPalette

/** Primary text of the active palette. */
val textPrimary: Color
    @Composable get() = LocalPalette.current.textPrimary

/** Secondary text of the active palette. */
val textSecondary: Color
    @Composable get() = LocalPalette.current.textSecondary

/** Third text level: secondary text at 70% opacity, for hints and counters. */
val textTertiary: Color
    @Composable get() = LocalPalette.current.textSecondary.copy(alpha = 0.7f)

/** Muted text: secondary text at half opacity, for disabled labels and icons. */
val textMuted: Color
    @Composable get() = LocalPalette.current.textSecondary.copy(alpha = 0.5f)

/** Hairline border of the active palette. */
val glassBorder: Color
    @Composable get() = LocalPalette.current.glassBorder

/** The palette's second (warm end of the gradient) accent. */
val accentWarm: Color
    @Composable get() = LocalPalette.current.accent2

// Fixed colors that do not follow the palette.

/** Dark card surface behind light text, e.g. unselected filter pills. */
val SurfaceCard: Color = Color(0xFF262B33)

/** The pink of the Weave accent. */
val Pink: Color = AccentTheme.WEAVE.primary

/** The deeper pink of the Weave accent. */
val AccentPink: Color = AccentTheme.WEAVE.secondary

/** The orange of the Amber accent. */
val OrangePrimary: Color = AccentTheme.AMBER.secondary
