/*
 * Renders up to four of a title's genres as rounded, translucent white label chips in a horizontal
 * row, spaced 8dp apart. It is an extension on LazyItemScope, so it is called from inside a lazy
 * list item.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.ui.theme.textPrimary

/** Row of genre pill chips. */
@Composable
fun LazyItemScope.GenreChips(meta: MetaDetail) {
    // Genres after the fourth are dropped, not wrapped, so six genres show only the first four. An
    // empty list still gives a padded, empty row.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Simple non-wrapping row of the first few genres.
        meta.genres.take(4).forEach { g ->
            Text(
                g,
                color = textPrimary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(50))
                    .padding(horizontal = 11.dp, vertical = 5.dp)
            )
        }
    }
}
