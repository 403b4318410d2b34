package com.zenmelix.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Fallback background for LocalPalette and for non-AMOLED dark palettes from paletteFor.
 */
val BgDeep: Color = Color(0xFF202630)
val BgPanel: Color = Color(0xFF303A47)

// ── Semantic app colors (resolved per-composition) ───────────────────────────
//
// Fills, borders and text read from the active palette instead of hard-coded
// white/black, so light themes can invert them (dark fills on light surfaces,
// dark text on light backgrounds).

/** Primary text — near-white on dark themes, near-black in Light. */
val TextPrimary: Color
    /**
     * The getter reads LocalPalette, so it is only callable during composition and follows
     * whichever palette the nearest provider supplies.
     */
    @Composable get() = LocalPalette.current.textPrimary

/** Secondary/muted text. */
val TextSecondary: Color
    @Composable get() = LocalPalette.current.textSecondary

/** Tinted "white" fill used by cards, glass surfaces and filled buttons. */
val GlassWhite: Color
    @Composable get() = LocalPalette.current.glassFill

/** Hairline border color for cards and surfaces. */
val GlassBorder: Color
    @Composable get() = LocalPalette.current.glassBorder

// Fixed dark-look constants.
internal val DarkGlassFill: Color   = Color.White.copy(alpha = 0.10f)
internal val DarkGlassBorder: Color = Color.White.copy(alpha = 0.18f)
internal val DarkTextPrimary: Color   = Color(0xFFF6F7FA)
internal val DarkTextSecondary: Color = Color(0xFFC5CDD7)

/** Brightened copy of the panel surface for the top of the Liquid Glass gradient. */
fun liquidGlassTopSurface(background: Color): Color =
    lerp(background, Color.White, 0.10f)

/** Shaded copy of the panel surface for the bottom of the Liquid Glass gradient. */
fun liquidGlassBottomSurface(background: Color): Color =
    lerp(background, Color.White, 0.06f)

/**
 * Carries the active palette down the composition tree. Default fallback is the
 * WHITE accent on the base dark surfaces.
 */
val LocalPalette: ProvidableCompositionLocal<AppPalette> = compositionLocalOf {
    // Used only when no LocalPalette provider sits above the reader; ZenmeLixTheme always
    // provides one.
    AppPalette(AccentTheme.WHITE.primary, AccentTheme.WHITE.secondary, BgDeep, BgPanel, false)
}

/**
 * With frosted false, every theme ends up non-frosted with zero glow.
 */
fun paletteForTheme(theme: AppTheme, accent: AccentTheme, frosted: Boolean = true): AppPalette {
    val palette = when (theme) {
        // onAccent turns black only when the accent primary is exactly white, so light text is
        // never drawn on a white accent fill.
        AppTheme.ONYX -> AppPalette(
            accent.primary,
            accent.secondary,
            Color(0xFF070707),
            Color(0xFF1B1B1D),
            amoled = false,
            textPrimary = Color.White,
            textSecondary = Color(0xFF9A9AA0),
            glassFill = Color.White.copy(alpha = 0.07f),
            glassBorder = Color.White.copy(alpha = 0.09f),
            onAccent = if (accent.primary == Color.White) Color.Black else Color.White,
            glowIntensity = 0.0f
        )
        // onAccent is the accent blended 42% toward black, which keeps its hue while staying
        // readable on the light surfaces.
        AppTheme.WARM_IVORY -> AppPalette(
            accent.primary,
            accent.secondary,
            Color(0xFFF4EFE6),
            Color(0xFFFFFBF2),
            amoled = false,
            light = true,
            textPrimary = Color(0xFF171A20),
            textSecondary = Color(0xFF6F6A5E),
            glassFill = Color.Black.copy(alpha = 0.05f),
            glassBorder = Color(0xFF171A20).copy(alpha = 0.14f),
            onAccent = lerp(accent.primary, Color.Black, 0.42f),
            glowIntensity = 1.1f
        )
        // Fields not passed here, such as onAccent, keep AppPalette's defaults.
        AppTheme.AURORA_FROST -> AppPalette(
            accent.primary,
            accent.secondary,
            Color(0xFF060B16),
            Color(0xFF0E1626),
            amoled = false,
            textPrimary = Color(0xFFF2F6FC),
            textSecondary = Color(0xFFB9C8DE),
            glassFill = Color.White.copy(alpha = 0.14f),
            glassBorder = Color.White.copy(alpha = 0.24f),
            glowIntensity = 1.7f
        )
        // Glass fill, border and onAccent fall back to AppPalette's defaults here.
        AppTheme.TRUE_BLACK -> AppPalette(
            accent.primary,
            accent.secondary,
            Color.Black,
            Color(0xFF0D0D0F),
            amoled = true,
            textPrimary = Color(0xFFF5F5F5),
            textSecondary = Color(0xFFB9B9C0),
            glowIntensity = 0.55f
        )
        // The accent argument's colors are ignored; this theme always uses its own pair, though
        // accentTheme is still stamped with the argument.
        AppTheme.TWILIGHT -> AppPalette(
            Color(0xFF9D8BFF),
            Color(0xFF38BDF8),
            Color(0xFF0C0A1D),
            Color(0xFF171233),
            amoled = false,
            textPrimary = Color(0xFFEFEAFF),
            textSecondary = Color(0xFFC4BCE8),
            glassFill = Color.White.copy(alpha = 0.11f),
            glassBorder = Color.White.copy(alpha = 0.2f),
            onAccent = Color.White,
            glowIntensity = 1.2f
        )
        AppTheme.PEARL -> AppPalette(
            accent.primary,
            accent.secondary,
            Color(0xFFF2F4F7),
            Color.White,
            amoled = false,
            light = true,
            textPrimary = Color(0xFF10131A),
            textSecondary = Color(0xFF4E586A),
            glassFill = Color.Black.copy(alpha = 0.04f),
            glassBorder = Color(0xFF10131A).copy(alpha = 0.12f),
            onAccent = lerp(accent.primary, Color.Black, 0.42f),
            glowIntensity = 1.0f
        )
    }
    // asDark relies on these stamped values to rebuild the dark counterpart from
    // appTheme.darkVariant() with the same accent.
    val stamped = palette.copy(appTheme = theme, accentTheme = accent)
    // Onyx and non-frosted palettes drop the frosted effect and glow.
    val onyxAdjusted = if (theme == AppTheme.ONYX) stamped.copy(frosted = false, glowIntensity = 0.0f) else stamped
    // Applied after the Onyx step; both paths force frosted off with zero glow, so the order does
    // not change the result.
    return if (!frosted) onyxAdjusted.copy(frosted = false, glowIntensity = 0.0f) else onyxAdjusted
}

/**
 * Unlike paletteForTheme, this does not stamp appTheme or accentTheme, so both keep AppPalette's
 * defaults. Its light branch matches WARM_IVORY apart from glowIntensity.
 */
fun paletteFor(accent: AccentTheme, amoled: Boolean, light: Boolean = false): AppPalette {
    val palette = if (light) {
        AppPalette(
            accent.primary,
            accent.secondary,
            Color(0xFFF4EFE6),
            Color(0xFFFFFBF2),
            amoled = false,
            light = true,
            textPrimary = Color(0xFF171A20),
            textSecondary = Color(0xFF6F6A5E),
            glassFill = Color.Black.copy(alpha = 0.05f),
            glassBorder = Color(0xFF171A20).copy(alpha = 0.14f),
            onAccent = lerp(accent.primary, Color.Black, 0.42f)
        )
    } else {
        // With amoled set, both surfaces go to black or near-black; the text and glass fields keep
        // their defaults.
        AppPalette(
            accent.primary,
            accent.secondary,
            if (amoled) Color.Black else BgDeep,
            if (amoled) Color(0xFF0A0A0A) else BgPanel,
            amoled
        )
    }
    return palette
}

/** Returns the dark counterpart of a light palette; dark palettes are returned unchanged. */
fun AppPalette.asDark(): AppPalette =
    if (light) paletteForTheme(appTheme.darkVariant(), accentTheme, frosted) else this
