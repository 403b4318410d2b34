/*
 * Draws one circular color swatch for a lazy list item, filling it with the option's color and
 * sending that color to the callback on click. invoke finds the option by index and gives it a
 * thicker, accent-colored border when its color matches the selection.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmelix.app.ui.theme.localPalette
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * Each option pairs a color int with a display name, and selected holds a color rather than an
 * index.
 */
class SwatchItem(
    private val options: List<Pair<Int, String>>,
    private val selected: Int,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val (hex, name) = options[index]
        // The match is by color value, so two options with the same color both appear selected.
        val isSelected = hex == selected
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape)
                .background(Color(hex)).clickable { onSelect(hex) }
                .tvFocusRing(CircleShape)
                .border(
                    if (isSelected) 3.dp else 1.dp,
                    if (isSelected) localPalette.current.accent else Color.White.copy(alpha = 0.2f),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Only the exact name "None" gets the cross mark, drawn on top of its own fill color.
            if (name == "None") {
                Text(
                    text = "✕", color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
