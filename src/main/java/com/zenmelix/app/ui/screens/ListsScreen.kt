/*
 * Shows the user's custom lists in an adaptive grid and drives their create, rename and delete
 * dialogs. ListsScreen holds three pieces of state: showCreate, renameTarget and deleteTarget. The
 * header button, the empty state and each card's menu set them through the small setter functions,
 * and whichever is set makes the matching dialog appear. Confirming a dialog launches a coroutine
 * that calls the repository and then clears that state, so a dialog closes only after the call
 * returns without throwing. Each card observes its own items and count, while the list of lists
 * comes from listsRepository.lists.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.db.CustomList
import com.zenmelix.app.ui.components.EmptyState
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing
import kotlinx.coroutines.launch

/**
 * Runs in order: create, hide the dialog, then navigate. If createList throws, the later steps are
 * skipped, so the dialog stays open and nothing is opened.
 */
private suspend fun createListAndOpen(
    repository: CustomListsRepository,
    name: String,
    onOpenList: (String) -> Unit,
    showCreate: MutableState<Boolean>,
) {
    // The returned id is what onOpenList receives, so the new list opens straight away.
    val id = repository.createList(name)
    setShowCreate(showCreate, false)
    onOpenList(id)
}

/**
 * Clears renameTarget only after renameList returns, so a failed rename leaves the dialog open
 * with the typed name.
 */
private suspend fun renameListAndClear(
    repository: CustomListsRepository,
    target: CustomList,
    name: String,
    renameTarget: MutableState<CustomList?>,
) {
    repository.renameList(target.id, name)
    setRenameTarget(renameTarget, null)
}

/**
 * As with rename, deleteTarget is cleared only after deleteList returns, so a failure keeps the
 * confirmation dialog showing.
 */
private suspend fun deleteListAndClear(
    repository: CustomListsRepository,
    target: CustomList,
    deleteTarget: MutableState<CustomList?>,
) {
    repository.deleteList(target.id)
    setDeleteTarget(deleteTarget, null)
}

/**
 * Writing the state that ListsScreen reads triggers recomposition, which adds or removes the
 * create dialog.
 */
internal fun setShowCreate(showCreate: MutableState<Boolean>, value: Boolean) {
    showCreate.value = value
}

/**
 * A non-null value shows the rename dialog for that list, and null hides it.
 */
internal fun setRenameTarget(renameTarget: MutableState<CustomList?>, value: CustomList?) {
    renameTarget.value = value
}

/**
 * A non-null value shows the delete confirmation for that list, and null hides it.
 */
internal fun setDeleteTarget(deleteTarget: MutableState<CustomList?>, value: CustomList?) {
    deleteTarget.value = value
}

/**
 * The user's own lists as cards: create one (it opens straight away), open, rename or delete one.
 */
@Composable
fun ListsScreen(
    listsRepository: CustomListsRepository,
    onOpenList: (String) -> Unit,
) {
    // Until the flow first emits, lists is empty, so the empty state shows briefly even when lists
    // exist.
    val lists by listsRepository.lists.collectAsState(initial = emptyList())
    // Coroutines launched from this scope end when ListsScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // These three states are shared with ListItemContent and the setters, and they decide which
    // dialog, if any, is shown.
    val showCreate = remember { mutableStateOf(false) }
    val renameTarget = remember { mutableStateOf<CustomList?>(null) }
    val deleteTarget = remember { mutableStateOf<CustomList?>(null) }
    val palette = LocalPalette.current

    GlowBackground {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "My Lists",
                    style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Black),
                    color = textPrimary,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { setShowCreate(showCreate, true) }) {
                    Icon(Icons.Filled.Add, contentDescription = null, tint = palette.accent)
                    Spacer(Modifier.width(4.dp))
                    Text("New list", color = palette.accent, fontWeight = FontWeight.Bold)
                }
            }
            // The empty state's action opens the same create dialog as the header's New list
            // button.
            if (lists.isEmpty()) {
                EmptyState(
                    "No lists yet",
                    "Create a list to group titles your way, then add titles from any poster.",
                    actionLabel = "Create a list",
                    onAction = { setShowCreate(showCreate, true) },
                )
            } else {
                // The word agrees with the count: 1 gives "1 list" and 3 gives "3 lists".
                Text(
                    "${lists.size} ${if (lists.size == 1) "list" else "lists"}",
                    modifier = Modifier.padding(16.dp, 0.dp, 16.dp, 8.dp),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The content is rebuilt on each recomposition with the current lists, so the
                // grid's indexes read the same snapshot that the key lambda uses.
                val content = ListItemContent(lists, listsRepository, onOpenList, renameTarget, deleteTarget)
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 104.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Keying by id keeps each card's remembered state, such as its open menu and
                    // observed flows, with its own list when lists are added, removed or
                    // reordered. The ids must be distinct, since the grid requires unique keys.
                    items(lists.size, key = { lists[it].id }) { index -> content(this, index) }
                }
            }
        }
    }

    // Because name is remembered inside this branch, it is dropped when the dialog closes, and the
    // next create dialog starts from empty text.
    if (showCreate.value) {
        val name = remember { mutableStateOf("") }
        // On confirm, runCatching swallows any failure from the repository, which leaves
        // showCreate true so the dialog stays up.
        ListNameDialog(
            title = "New list",
            name = name,
            confirmLabel = "Create",
            onDismiss = { setShowCreate(showCreate, false) },
            onConfirm = { scope.launch { runCatching { createListAndOpen(listsRepository, name.value, onOpenList, showCreate) } } },
        )
    }
    // The name state is keyed by target.id, so it starts from the list's current name, and
    // choosing a different list resets the text field to that list's name.
    renameTarget.value?.let { target ->
        val name = remember(target.id) { mutableStateOf(target.name) }
        ListNameDialog(
            title = "Rename list",
            name = name,
            confirmLabel = "Rename",
            onDismiss = { setRenameTarget(renameTarget, null) },
            onConfirm = { scope.launch { runCatching { renameListAndClear(listsRepository, target, name.value, renameTarget) } } },
        )
    }
    // Confirming the delete launches deleteListAndClear, while dismissing or Cancel only clears
    // deleteTarget without touching the repository.
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { setDeleteTarget(deleteTarget, null) },
            title = { Text("Delete “${target.name}”?") },
            text = { Text("The list and everything in it is removed. The titles themselves stay where they are.") },
            confirmButton = {
                TextButton(onClick = { scope.launch { runCatching { deleteListAndClear(listsRepository, target, deleteTarget) } } }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { setDeleteTarget(deleteTarget, null) }) { Text("Cancel") } },
        )
    }
}

/**
 * Asks for a list name. Confirm stays disabled while the name is blank, since the repository
 * refuses blank names; names are cut to 60 characters there.
 */
@Composable
internal fun ListNameDialog(
    title: String,
    name: MutableState<String>,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The caller owns name, and onConfirm reads name.value when tapped, so the caller's confirm
    // handler sees the latest edited text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(60) },
                label = { Text("Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = name.value.isNotBlank()) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** A list's card on the lists screen: its collage, name and count, with a menu to rename or delete it. */
@Composable
internal fun ListCard(
    repo: CustomListsRepository,
    list: CustomList,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // The menu state is local to this card and starts closed each time the card enters the
    // composition.
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        ListCollageCard(list = list, listsRepository = repo, onClick = onClick, modifier = Modifier.fillMaxWidth())
        Box(Modifier.align(Alignment.TopEnd)) {
            IconButton(onClick = { menuOpen = true }) {
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = "List options",
                    tint = Color.White,
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.45f), CircleShape).padding(2.dp),
                )
            }
            // Each menu item closes the menu before calling its action, so the menu is gone when
            // the dialog appears.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text("Rename") },
                    onClick = { menuOpen = false; onRename() },
                    leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                )
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = { menuOpen = false; onDelete() },
                    leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
                )
            }
        }
    }
}

/**
 * A list as a card: up to four of its newest posters side by side, then its name and how many
 * titles it holds.
 */
@Composable
internal fun ListCollageCard(
    list: CustomList,
    listsRepository: CustomListsRepository,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembering the flow per list.id keeps one collection running across recompositions and
    // starts a new one only when the card shows a different list. Until the first emission there
    // are no items.
    val items by remember(list.id) { listsRepository.observeItems(list.id) }.collectAsState(initial = emptyList())
    // The count starts at 0 until the repository emits, so a new card first shows "0 titles".
    val count by remember(list.id) { listsRepository.observeItemCount(list.id) }.collectAsState(initial = 0)
    val shape = RoundedCornerShape(14.dp)
    Column(modifier.clip(shape).tvFocusRing(shape).clickable(onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().aspectRatio(16f / 10f).clip(shape).background(LocalPalette.current.glassFill),
        ) {
            // At most four posters are shown, in the order observeItems returns them. Each poster
            // takes an equal weight, so three posters each get a third of the width.
            val posters = items.take(4)
            posters.forEach { item ->
                SafePosterImage(url = item.poster, contentDescription = item.name, modifier = Modifier.weight(1f).fillMaxHeight())
            }
            // With no posters, a centred list icon fills the 16:10 area instead.
            if (posters.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.FormatListBulleted, contentDescription = null, tint = textSecondary, modifier = Modifier.size(32.dp))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(list.name, color = textPrimary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The word agrees with the count: 1 gives "1 title", and 0 or 2 give "0 titles" or "2
        // titles".
        Text("$count ${if (count == 1) "title" else "titles"}", color = textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}
