/*
 * Renders a horizontally scrolling row holding at most the first fifteen download groups, inside
 * an item of an enclosing lazy list. Each group becomes either a single-download card or a group
 * card. onPlayDownload reaches DownloadCard wrapped in PlayDownloadAction together with that
 * group's only item, while onGoToDownloads is called from any other group's card.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DownloadGroupsRowItem(
    downloadGroups: List<DownloadGroup>,
    onPlayDownload: (String, String) -> Unit,
    onGoToDownloads: () -> Unit
) {
    LazyRow(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(
        10.dp
    ), contentPadding = PaddingValues(horizontal = 16.dp), content = {
        val firstGroups = downloadGroups.take(15)
        // Groups are keyed by their lower-cased name
        this.items(firstGroups.size, key = { firstGroups[it].name.lowercase() }) { index: Int ->
            val group = firstGroups[index]
            // A group holding a single download plays it directly; larger groups open the downloads screen
            if (group.items.size == 1) {
                DownloadCard(
                    item = group.items.first(),
                    onPlay = PlayDownloadAction(onPlayDownload, group.items.first())
                )
            } else {
                // Groups with no items also land here, because only a size of exactly one takes
                // the direct-play branch.
                DownloadGroupCard(
                    group = group,
                    onPlay = { onGoToDownloads() }
                )
            }
        }
    })
}
