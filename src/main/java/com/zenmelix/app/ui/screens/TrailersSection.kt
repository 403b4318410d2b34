/*
 * Renders a titled, horizontally scrolling row of trailer cards for one meta detail. Each card
 * keeps its own resolving and failure flags in remembered state. A tap starts resolveTrailer on
 * the given coroutine scope: a non-null result is passed to onPlayTrailer, and null marks the card
 * as failed. Taps that arrive while a card is still resolving are ignored.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Horizontal-scroll trailer section.
 */
@Composable
internal fun LazyItemScope.TrailersSection(
    meta: MetaDetail,
    scope: CoroutineScope,
    onPlayTrailer: (PlaybackRequest) -> Unit,
) {
    Text(
        text = "Trailers",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = textPrimary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The index is part of the key because the same video id may be listed more than once.
        itemsIndexed(meta.trailers, key = { i, t -> "${t.ytId}_$i" }) { _, trailer ->
            var isResolving by remember { mutableStateOf(false) }
            // Both flags are remembered inside each item's content, so every card tracks its own
            // resolution separately from the others.
            var hasFailed by remember { mutableStateOf(false) }
            TrailerCard(
                trailer = trailer,
                meta = meta,
                isResolving = isResolving,
                hasFailed = hasFailed,
                onClick = {
                    if (!isResolving) {
                        // Setting the flag before launching stops repeated taps from starting a
                        // second resolution for the same card.
                        isResolving = true
                        // A retry clears any earlier failure, so the card shows resolving, not
                        // failed.
                        hasFailed = false
                        scope.launch {
                            val request = resolveTrailer(trailer, meta)
                            // Cleared once resolveTrailer returns, whether or not it produced a
                            // request, so a failed card accepts another tap.
                            isResolving = false
                            if (request != null) onPlayTrailer(request) else hasFailed = true
                        }
                    }
                },
            )
        }
    }
}
