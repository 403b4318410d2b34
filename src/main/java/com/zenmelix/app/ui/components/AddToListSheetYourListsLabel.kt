/*
 * Section label for the custom-list part of the sheet. Its text depends on whether a stream
 * repository is present.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenmelix.app.data.StreamRepository

private class AddToListSheetYourListsLabel(
    private val repository: StreamRepository?,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
            TrackingSectionLabel(if (repository != null) "YOUR LISTS" else "ON THIS DEVICE")
    }
}
