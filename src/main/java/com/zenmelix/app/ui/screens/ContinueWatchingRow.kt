/*
 * Builds the Continue Watching section from the watching state: a title, a horizontally scrolling
 * row with one card per playback entry, and a small bottom spacer. The list is read inside the
 * LazyRow content, so the row follows changes to that state. ContinueWatchingItem renders each
 * card. Every item shares cwRemoveTarget, so a remove click records which entry is pending
 * removal.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.ui.components.SectionTitle
import com.zenmelix.app.ui.theme.LocalPalette
import kotlinx.coroutines.CoroutineScope

/**
 * Continue Watching section: a title above a horizontal row of cards.
 */
internal class ContinueWatchingRow(
    private val watching: State<List<PlaybackState>>,
    private val repository: StreamRepository,
    private val scope: CoroutineScope,
    private val onOpenDetail: (addonId: String, type: String, id: String) -> Unit,
    private val onResumePlayback: () -> Unit,
    private val cwRemoveTarget: MutableState<PlaybackState?>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .background(LocalPalette.current.background),
        ) {
            SectionTitle("Continue Watching")
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // One snapshot feeds the count, the keys and the item content, so all three agree
                // on size and order.
                val items: List<PlaybackState> = watching.value

                // Index is part of the key so repeated entries stay unique
                val key: (Int, PlaybackState) -> Any =
                    { index, item -> "${item.key}_$index" }
                // Two entries with key "abc" at indices 0 and 2 get the keys "abc_0" and "abc_2".
                // Removing an earlier entry shifts the keys of later ones, so those cards are
                // treated as new.
                items(
                    count = items.size,
                    key = ContinueWatchingKey(key, items),
                    contentType = ContinueWatchingContentType(items),
                ) { index ->
                    ContinueWatchingItem(
                        items, repository, scope,
                        onOpenDetail, onResumePlayback,
                        cwRemoveTarget
                    ).Content(index)
                }
            }
            // Adds a 4 dp gap below the row, inside the section background.
            Spacer(
                modifier = Modifier.height(4.dp)
            )
        }
    }
}
