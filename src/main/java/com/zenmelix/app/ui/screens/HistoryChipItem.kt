/*
 * Draws one recent-search chip from its index in items. It always passes selected = false. Its
 * click object is built from that entry and the shared query state.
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
import com.zenmelix.app.ui.theme.TextSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/** One recent-search chip; never shown as selected, tapping it hands the
 *  entry to the query state. */
class HistoryChipItem(
    private val items: List<String>,
    private val query: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content(itemIdx: Int) {
        // itemIdx must be within the bounds of items, or the lookup throws.
        val s = items[itemIdx]
        val tvFocusModifier = Modifier.tvFocusRing(shape = RoundedCornerShape(50))
        // Remembered per query state object and entry text, so recompositions reuse the same click
        // object.
        val callback = remember(query, s) { HistorySearchClick(s, query) }
        FilterChip(
            selected = false,
            onClick = callback,
            label = { Text(s) },
            modifier = tvFocusModifier,
            colors = FilterChipDefaults.filterChipColors(
                containerColor = Color.White.copy(alpha = 0.06f),
                labelColor = TextSecondary,
            ),
        )
    }
}
