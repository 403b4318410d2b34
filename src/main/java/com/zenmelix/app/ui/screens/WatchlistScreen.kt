/*
 * Shows the user's saved titles as a searchable, sortable poster grid, with single and bulk
 * removal. The watchlist flow from the repository feeds filterAndSortLibrary, which applies the
 * local query and sort state before the grid renders the result. Selection mode and the selected
 * key set are shared between the controls bar and the grid's tap callbacks. Every removal calls
 * repository.toggleWatchlist from a coroutine, and bulk removals offer an Undo through the
 * snackbar host laid over the content.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.EmptyState
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Tapping a poster opens its detail through onOpenDetail using the item's addonId, type and
 * metaId, except while selection mode is on.
 */
@Composable
fun WatchlistScreen(
    repository: StreamRepository,
    onOpenDetail: (addonId: String, type: String, metaId: String) -> Unit
) {
    // Starts as an empty list until the flow emits, so the empty state can appear briefly before
    // saved items arrive.
    val watchlist by repository.watchlist.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Query, sort and selection use remember rather than rememberSaveable, so they reset when the
    // activity is recreated.
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(LibrarySort.RecentlyAdded) }
    var selectMode by remember { mutableStateOf(false) }
    // Holds item keys rather than items, so a selection lasts across re-sorting and filtering.
    var selected by remember { mutableStateOf(setOf<String>()) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Recomputed on every recomposition; name is the field the query is matched against and
    // addedAt is the value used for sorting.
    val displayed = filterAndSortLibrary(watchlist, query, { it.name }, { it.addedAt }, sort)

    GlowBackground {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Text(
                    "Watchlist",
                    style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Black),
                    color = TextPrimary,
                    modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp)
                )
                // Left blank rather than omitted when empty, so the header keeps the same layout.
                Text(
                    if (watchlist.isEmpty()) "" else "${watchlist.size} saved",
                    modifier = Modifier.padding(16.dp, 0.dp, 16.dp, 8.dp),
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                if (watchlist.isNotEmpty()) {
                    // Only shown when something is saved, so the query cannot hide an empty
                    // watchlist behind a "no match" message.
                    LibraryControls(
                        query = query,
                        onQueryChange = { query = it },
                        sort = sort,
                        onSortChange = { sort = it },
                        selectionCount = selected.size,
                        selectionMode = selectMode,
                        onToggleSelection = { selectMode = !selectMode; if (!selectMode) selected = emptySet() },
                        onRemove = {
                            val toRemove = watchlist.filter { it.key in selected }
                            scope.launch {
                                // toRemove is taken from the watchlist before the launch, so
                                // changes to the selection during the coroutine do not affect
                                // which titles are removed.
                                toRemove.forEach { repository.toggleWatchlist(it.addonId, it.type, it.metaId, it.name, it.poster) }
                                // Selection is cleared before the snackbar appears, because
                                // showSnackbar suspends until the snackbar is dismissed or its
                                // action is pressed.
                                selected = emptySet()
                                selectMode = false
                                // The count comes from the snapshot, so selected keys that are no
                                // longer in the watchlist are not counted.
                                val result = snackbarHostState.showSnackbar("Removed ${toRemove.size} titles", actionLabel = "Undo")
                                if (result == SnackbarResult.ActionPerformed) {
                                    // Undo repeats the same toggleWatchlist calls on the same
                                    // snapshot, so restoring the titles depends on toggling
                                    // flipping membership back.
                                    toRemove.forEach { repository.toggleWatchlist(it.addonId, it.type, it.metaId, it.name, it.poster) }
                                }
                            }
                        },
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                // The empty message is checked first; the no-match message appears only when saved
                // items exist but the query filters out all of them.
                if (watchlist.isEmpty()) {
                    EmptyState("Nothing saved yet", "Bookmark movies and shows to build your watchlist.")
                } else if (displayed.isEmpty()) {
                    Text("No saved titles match ‘$query’. Your watchlist is unchanged.", color = TextSecondary, modifier = Modifier.padding(24.dp))
                } else {
                    // Columns are at least 140dp wide. The 104dp bottom padding keeps the last row
                    // clear of the snackbar.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(140.dp),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 104.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Keying by item.key keeps each poster's state tied to its title when the
                        // list is filtered or reordered.
                        items(displayed, key = { it.key }) { item ->
                            PosterWithRemoveAction(
                                MetaPreview(item.metaId, item.type, item.name, item.poster),
                                "Remove ${item.name} from watchlist",
                                {
                                    // While selection mode is on, a tap toggles this key in or out
                                    // of the set instead of navigating.
                                    if (selectMode) {
                                        selected = if (item.key in selected) selected - item.key else selected + item.key
                                    } else {
                                        onOpenDetail(item.addonId, item.type, item.metaId)
                                    }
                                },
                                { scope.launch { repository.toggleWatchlist(item.addonId, item.type, item.metaId, item.name, item.poster) } },
                                { selectMode = true; selected = selected + item.key }
                            )
                        }
                    }
                }
            }
            // Placed in the outer Box rather than the Column, so it overlays the bottom of the
            // grid.
            SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }
}
