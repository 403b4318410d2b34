/*
 * Offers a row in a lazy list that removes the held library entry and then closes the surrounding
 * UI. A click starts the removal in the given scope and calls onDismiss at once, so the two run
 * together. With no library entry, only a 10 dp gap is drawn.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.WatchlistItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A private class, so only code in this file can build it; the repository and scope passed in
 * decide where the removal runs.
 */
private class RemoveFromListItem(
    private val libraryItem: WatchlistItem?,
    private val scope: CoroutineScope,
    private val repository: StreamRepository,
    private val onDismiss: () -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(10.dp))
        // A null entry means there is nothing to remove, so the row is left out and only the
        // spacer above it shows.
        if (libraryItem != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The call runs in a coroutine so the click handler returns at once;
                        // libraryItem is a private val, so it stays smart-cast to non-null inside
                        // this lambda.
                        scope.launch {
                            removeLibraryItem(
                                repository = repository,
                                item = libraryItem,
                            )
                        }
                        // onDismiss does not wait for the launched removal, so the UI closes even
                        // if the removal is still running. The removal goes on for as long as
                        // scope stays active, and its result is not reported here.
                        onDismiss()
                    }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.FormatListBulleted,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFFF87171),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Remove from library",
                    color = Color(0xFFF87171),
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}
