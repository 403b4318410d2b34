/*
 * Holds a stream list so a lazy list item can show the instant-play header for those streams.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenmelix.app.data.StreamItem

private class InstantPlayHeaderItem(
    private val streams: List<StreamItem>
) {
    @Composable
    fun LazyItemScope.Content() {
        InstantPlayHeader(streams)
    }
}
