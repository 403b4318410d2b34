/*
 * Draws one genre chip of a lazy list from its index. It marks the chip selected by comparing the
 * shared selectedGenre state with that genre. Because Content reads selectedGenre.value while
 * composing, a new selection recomposes the chip.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/** One genre filter chip; shown as selected when it matches the selected genre. */
class GenreChipItem(
    private val items: List<String>,
    private val selectedGenre: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(itemIdx: Int) {
        // itemIdx must be a valid index into items, or the lookup throws. The lazy list's count
        // and indices must come from this same list.
        val genre = items[itemIdx]
        val tvFocusModifier = Modifier.tvFocusRing(shape = RoundedCornerShape(50))
        // With selectedGenre null, no chip is selected. With it set to "Rock", only the chip whose
        // genre equals "Rock" is selected.
        val selected = selectedGenre.value == genre
        // Remembered per state object and genre, so recompositions reuse one click object until
        // either of them changes.
        val callback = remember(selectedGenre, genre) { GenreSelectClick(genre, selectedGenre) }
        FilterChip(
            selected = selected,
            onClick = callback,
            label = { Text(genre) },
            modifier = tvFocusModifier,
            colors = FilterChipDefaults.filterChipColors(
                containerColor = Color.White.copy(alpha = 0.06f),
                labelColor = TextSecondary,
                selectedContainerColor = LocalPalette.current.accent.copy(alpha = 0.25f),
                selectedLabelColor = TextPrimary,
            ),
        )
    }
}
