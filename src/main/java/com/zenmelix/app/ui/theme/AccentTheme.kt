/*
 * Defines the accent colour choices, each with a label, a primary and a secondary colour, and a
 * brush for its swatch. byName turns a stored constant name back into a choice.
 */
package com.zenmelix.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

enum class AccentTheme(
    val label: String,
    val primary: Color,
    val secondary: Color
) {
    WHITE("White", Color(0xFFFFFFFF), Color(0xFFD9D9DE)),
    WEAVE("Weave", Color(0xFFEC4899), Color(0xFFDB2777)),
    CRIMSON("Crimson", Color(0xFFF43F5E), Color(0xFFFB923C)),
    OCEAN("Ocean", Color(0xFF38BDF8), Color(0xFF6366F1)),
    VIOLET("Violet", Color(0xFFA78BFA), Color(0xFFF0ABFC)),
    EMERALD("Emerald", Color(0xFF34D399), Color(0xFF22D3EE)),
    AMBER("Amber", Color(0xFFFBBF24), Color(0xFFF97316));

    val swatchBrush: Brush
        get() {
            return when (this) {
                // Only WEAVE gets a gradient swatch; its three stops are not its primary or
                // secondary colour.
                WEAVE -> {
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF7C3AED),
                            Color(0xFFDB2777),
                            Color(0xFFF9738C)
                        )
                    )
                }
                else -> SolidColor(primary)
            }
        }

    companion object {
        fun byName(name: String?): AccentTheme {
            // Matches the exact, case-sensitive constant name; null or unknown names fall back to
            // WHITE.
            return values().firstOrNull { it.name == name } ?: WHITE
        }
    }
}
