/*
 * Renders the recently watched section as one lazy-list entry. It draws a title, then a
 * horizontally scrolling row with one ChannelCard per recent pair, in list order, then an 8dp gap.
 * It passes the cards the same shared repository, view model, callback, scope, flat list and
 * mutable state holders as the pinned section, so a resolve started here updates the same state
 * that the pinned and featured cards read.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.ui.components.SectionTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** "Recently watched" LazyRow of recent channels. */
class RecentChannelsItem(
    private val recents: List<Pair<CatalogRow, MetaPreview>>,
    private val repository: StreamRepository,
    private val vm: LiveViewModel,
    private val onPlay: (PlaybackRequest) -> Unit,
    private val scope: CoroutineScope,
    private val flatList: List<TvChannelRef>,
    private val resolvingKey: MutableState<String?>,
    private val favVersion: MutableIntState,
    private val resolvingJob: MutableState<Job?>,
    private val resolveGeneration: MutableIntState,
    private val resolveError: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Passes null where the pinned section passes a hint string.
        SectionTitle("Recently watched", null)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys are "rec|" plus channelKey, so a channel that also appears in the pinned row
            // still gets a distinct key string. Duplicate channelKeys within recents would make
            // LazyRow throw.
            itemsIndexed(
                recents,
                key = { _, pair -> "rec|${channelKey(pair.first, pair.second)}" },
            ) { _, pair ->
                val (row, preview) = pair
                // This call uses the same argument order as in the pinned row: repository before
                // vm, then row and preview.
                ChannelCard(
                    repository, vm, onPlay, scope, flatList, resolvingKey, favVersion,
                    resolvingJob, resolveGeneration, resolveError, row, preview,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
