package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.ui.components.EmptyState
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * One custom list: its titles in a grid with search, sort and multi-select removal (with Undo),
 * and a menu to rename or delete the list. Deleting goes back.
 */
@Composable
fun ListDetailScreen(
    listsRepository: CustomListsRepository,
    listId: String,
    onBack: () -> Unit,
    onOpen: (addonId: String, type: String, metaId: String) -> Unit,
) {
    val items by remember(listId) { listsRepository.observeItems(listId) }.collectAsState(initial = emptyList())
    val listName = remember(listId) { mutableStateOf("") }
    LaunchedEffect(listId) { listName.value = listsRepository.getList(listId)?.name.orEmpty() }
    val scope = rememberCoroutineScope()
    val menuOpen = remember { mutableStateOf(false) }
    val showRename = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val selecting = remember { mutableStateOf(false) }
    val selectedKeys = remember { mutableStateOf(setOf<String>()) }
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(LibrarySort.RecentlyAdded) }
    val snackbar = remember { SnackbarHostState() }
    val displayed = filterAndSortLibrary(items, query, { it.name }, { it.addedAt }, sort)

    GlowBackground {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                    Text(
                        listName.value,
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Black),
                        color = textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Box {
                        IconButton(onClick = { menuOpen.value = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "List options", tint = textPrimary)
                        }
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                            ListDetailMenuContent(menuOpen, showRename, showDelete)
                        }
                    }
                }
                Text(
                    if (items.isEmpty()) "" else "${items.size} ${if (items.size == 1) "title" else "titles"}",
                    modifier = Modifier.padding(16.dp, 0.dp, 16.dp, 8.dp),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (items.isNotEmpty()) {
                    LibraryControls(
                        query = query,
                        onQueryChange = { query = it },
                        sort = sort,
                        onSortChange = { sort = it },
                        selectionCount = selectedKeys.value.size,
                        selectionMode = selecting.value,
                        onToggleSelection = {
                            selecting.value = !selecting.value
                            if (!selecting.value) selectedKeys.value = emptySet()
                        },
                        onRemove = {
                            // Taken before the coroutine starts, so Undo re-adds exactly these.
                            val removed = items.filter { it.itemKey in selectedKeys.value }
                            scope.launch { removeAndOfferUndo(removed, snackbar, listsRepository, listId, selectedKeys, selecting) }
                        },
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                if (items.isEmpty()) {
                    EmptyState("This list is empty", "Long-press any poster and pick this list to add a title.")
                } else if (displayed.isEmpty()) {
                    Text("No titles match ‘$query’.", color = textSecondary, modifier = Modifier.padding(24.dp))
                } else {
                    val content = ListDetailGridItem(displayed, onOpen, scope, listsRepository, listId, selecting, selectedKeys)
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(140.dp),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 104.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        items(displayed.size, key = { displayed[it].itemKey }) { index -> content(this, index) }
                    }
                }
            }
            SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }

    if (showRename.value) {
        val name = remember { mutableStateOf(listName.value) }
        ListNameDialog(
            title = "Rename list",
            name = name,
            confirmLabel = "Rename",
            onDismiss = { showRename.value = false },
            onConfirm = { scope.launch { runCatching { confirmRename(listsRepository, listId, name, listName, showRename) } } },
        )
    }
    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            title = { Text("Delete “${listName.value}”?") },
            text = { Text("The list and everything in it is removed. The titles themselves stay where they are.") },
            confirmButton = {
                TextButton(onClick = { scope.launch { runCatching { confirmDelete(listsRepository, listId, onBack, showDelete) } } }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { showDelete.value = false }) { Text("Cancel") } },
        )
    }
}
