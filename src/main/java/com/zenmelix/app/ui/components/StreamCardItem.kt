/*
 * Draws the stream card for one lazy list position. It looks up the stream by index and marks it
 * selected when its url equals selectedUrl. The pick callback is wrapped in a StreamListPick,
 * which is passed to the card as its click handler.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenmelix.app.data.StreamItem

private class StreamCardItem(
    private val items: List<StreamItem>,
    private val selectedUrl: String?,
    private val onPick: (StreamItem) -> Unit,
    private val onDownload: (StreamItem) -> Unit,
    private val compact: Boolean,
    private val showSizeBadge: Boolean,
    private val sizeBadgeTop: Boolean,
    private val capsuleConfig: StreamCapsuleConfig
) {
    @Composable
    fun LazyItemScope.Content(byIndex: Int) {
        val item = items[byIndex]
        // The remember keys include item, so a different stream at this index gets a new callback,
        // while recomposing with the same onPick and item keeps the same instance.
        val onPickStream = remember(onPick, item) { StreamListPick(onPick, item) }
        StreamCard(
            stream = item,
            selected = item.url == selectedUrl,
            onClick = onPickStream,
            onDownload = onDownload,
            compact = compact,
            showSizeBadge = showSizeBadge,
            sizeBadgeTop = sizeBadgeTop,
            capsuleConfig = capsuleConfig
        )
    }
}
