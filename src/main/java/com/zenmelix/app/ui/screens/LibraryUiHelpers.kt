/*
 * Provides the library screen's helpers: a generic search-and-sort over any item type, a grid
 * column count taken from the available width, a check of the system animator setting, and two
 * stateless composables. All state stays with the caller. The controls composable takes the query,
 * sort, selection count and selection mode as parameters and reports changes only through its
 * callbacks. The poster composable puts a delete button above a `PosterCard`.
 */
package com.zenmelix.app.ui.screens

import android.animation.ValueAnimator
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.ui.components.PosterCard
import com.zenmelix.app.ui.theme.textSecondary

/**
 * Works on any item type through the `name` and `addedAt` accessors. The query is trimmed first,
 * so a blank or all-space query keeps every item. Otherwise an item is kept when its name contains
 * the query, ignoring case.
 */
internal fun <T> filterAndSortLibrary(
    items: List<T>,
    query: String,
    name: (T) -> String,
    addedAt: (T) -> Long,
    sort: LibrarySort,
): List<T> = items.filter { item ->
    query.trim().isEmpty() || name(item).contains(query.trim(), ignoreCase = true)
}.let { filtered ->
    when (sort) {
        // `sortedWith` is stable, so items whose names compare equal keep their filtered order.
        // For example, "beta", "Alpha" becomes "Alpha", "beta".
        LibrarySort.Title -> filtered.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { name(it) })
        // Largest `addedAt` first, so the newest items lead.
        LibrarySort.RecentlyAdded -> filtered.sortedByDescending(addedAt)
    }
}

/**
 * Integer division rounds down, and the result is clamped to at least one column. For example, 500
 * / 140 gives 3, and 100 / 140 gives 0, which becomes 1. `minCellWidthDp` must be nonzero, since
 * integer division by zero throws.
 */
internal fun adaptiveColumnCount(availableWidthDp: Int, minCellWidthDp: Int = 140): Int =
    (availableWidthDp / minCellWidthDp).coerceAtLeast(1)

/**
 * Returns false when the system animator duration scale is set to zero.
 */
internal fun systemAnimationsEnabled(): Boolean = ValueAnimator.areAnimatorsEnabled()

/**
 * `selectionMode` defaults to `selectionCount > 0`, but a caller can pass it explicitly to keep
 * the mode on while nothing is selected.
 */
@Composable
internal fun LibraryControls(
    query: String,
    onQueryChange: (String) -> Unit,
    sort: LibrarySort,
    onSortChange: (LibrarySort) -> Unit,
    selectionCount: Int,
    onToggleSelection: () -> Unit,
    selectionMode: Boolean = selectionCount > 0,
    onRemove: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Horizontal scrolling lets the chips run past narrow widths instead of being squeezed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilterChip(
                selected = sort == LibrarySort.RecentlyAdded,
                onClick = { onSortChange(LibrarySort.RecentlyAdded) },
                label = { Text("Recent") },
            )
            FilterChip(
                selected = sort == LibrarySort.Title,
                onClick = { onSortChange(LibrarySort.Title) },
                label = { Text("A-Z") },
            )
            FilterChip(
                selected = selectionMode,
                onClick = onToggleSelection,
                label = { Text(if (selectionMode) "Selection on" else "Select mode") },
            )
            // The remove chip appears only when something is selected and the caller supplied a
            // handler. It is never shown as selected because it acts as a button.
            if (selectionCount > 0 && onRemove != null) {
                FilterChip(
                    selected = false,
                    onClick = onRemove,
                    label = { Text("Remove $selectionCount") },
                )
            }
        }
        // The hint follows the count, not `selectionMode`, so an empty selection mode shows no
        // hint.
        if (selectionCount > 0) {
            Text(
                "$selectionCount selected · tap titles to change selection",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The column is capped at 160dp. The delete button sits in its own 48dp row above the poster,
 * aligned to the end edge.
 */
@Composable
internal fun PosterWithRemoveAction(
    meta: MetaPreview,
    actionLabel: String,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.widthIn(max = 160.dp)) {
        // Remove button, labelled for accessibility with the action label.
        Box(modifier = Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.TopStart) {
            // The 48dp size gives a full touch target. The label goes on the button, and the
            // icon's description is null, so a screen reader announces the action once.
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(48.dp)
                    .semantics { contentDescription = actionLabel },
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f),
                )
            }
        }
        // Poster click and long click pass straight through; removal is reachable only from the
        // button above.
        PosterCard(
            item = meta,
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick,
            onLongClick = onLongClick,
        )
    }
}
