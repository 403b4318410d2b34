/*
 * Builds the long-press bottom sheet where the user can share a title, toggle it on linked
 * tracking services, set it in the local library, watched and favorites sets, add it to custom
 * lists and set a run-on-launch action. rememberTrackingUiState binds one TrackingUiState to a
 * title and starts its load. AddToListSheet reads that state together with flows from the list
 * repository, the optional stream repository and WatchedMarks. Tracking and local toggles go
 * through runWrite, which rejects new writes while one is busy and reports each outcome as a
 * toast. Custom list toggles and list creation call the list repository directly. ServiceToggleRow
 * and ListToggleRow hold no state of their own and report the inverted checked value on tap.
 */
package com.zenmelix.app.ui.components

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.PlavioStatuses
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.TrackingWrites
import com.zenmelix.app.data.WatchedMarks
import com.zenmelix.app.data.db.CustomList
import com.zenmelix.app.data.db.FavoriteItem
import com.zenmelix.app.data.db.TitleStatusItem
import com.zenmelix.app.data.db.WatchlistItem
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Tracking state for one title, recreated when the title changes and loaded once
 * per instance.
 */
@Composable
fun rememberTrackingUiState(
    repository: StreamRepository,
    type: String,
    metaId: String,
    title: String,
    year: Int?,
    addonId: String = "",
    poster: String? = null,
): TrackingUiState {
    // The state is keyed only on metaId and type. A new title, year, addonId, poster or repository
    // passed for the same metaId and type keeps the old instance and the values it was built with.
    val state = remember(metaId, type) { TrackingUiState(repository.trackingWrites(), type, metaId, title, year, repository, addonId, poster) }
    // Keyed on the state instance, so load runs once per new instance. A change of metaId or type
    // cancels the previous effect and starts a fresh load.
    LaunchedEffect(state) { state.load() }
    return state
}

/**
 * Long-press action sheet:
 *
 *   Header: poster + title/meta
 *   1. Share
 *   2. Tracking services the user connected (Simkl, Trakt, MDBList)
 *   3. Local toggles (Plavio Library, Watched, Favorites) when a repository is
 *      available, then the user's custom lists
 *   4. Run-on-launch action for titles in Plavio's watchlist
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddToListSheet(
    listsRepository: CustomListsRepository,
    addonId: String,
    type: String,
    metaId: String,
    name: String,
    poster: String?,
    onDismiss: () -> Unit,
    repository: StreamRepository? = null,
    year: Int? = null,
    rating: String? = null,
) {
    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val palette = LocalPalette.current
    // The initial empty list is shown until the first emission, so the "No lists yet" hint can
    // appear briefly before real lists arrive.
    val lists by listsRepository.lists.collectAsState(initial = emptyList())
    // Holds the ids of lists that already contain this type and metaId. Each list row is checked
    // by testing list.id for membership here.
    val containing by listsRepository
        .observeListsContainingMeta(type, metaId)
        .collectAsState(initial = emptyList())
    // creating switches the last row between the "New list" button and the name field. nameField
    // holds the typed text. Both live only as long as the sheet.
    var creating by remember { mutableStateOf(false) }
    var nameField by remember { mutableStateOf("") }
    // Null when no repository is plumbed (callers without tracking).
    val tracking = repository?.let { rememberTrackingUiState(it, type, metaId, name, year, addonId, poster) }

    // collectAsState with no initial value reads the StateFlow's current value directly.
    val watchedKeys by WatchedMarks.keys.collectAsState()
    // Membership is tested against the key from WatchedMarks.movieKey(metaId), whatever the type
    // is.
    val isWatched = watchedKeys.contains(WatchedMarks.movieKey(metaId))
    // Both branches yield a State, so the by delegate works whether or not a repository exists.
    // Without a repository the remembered empty list makes every local toggle read as unchecked.
    val libraryItems by (
        repository?.watchlist?.collectAsState(initial = emptyList())
            ?: remember { mutableStateOf(emptyList<WatchlistItem>()) }
        )
    // An entry counts only when both type and metaId match. The first match wins.
    val libraryItem = libraryItems.find { it.type == type && it.metaId == metaId }
    val favoriteItems by (
        repository?.favorites?.collectAsState(initial = emptyList())
            ?: remember { mutableStateOf(emptyList<FavoriteItem>()) }
        )
    val favoriteItem = favoriteItems.find { it.type == type && it.metaId == metaId }
    val statusItems by (
        repository?.titleStatuses?.collectAsState(initial = emptyList())
            ?: remember { mutableStateOf(emptyList<TitleStatusItem>()) }
        )

    fun toast(outcome: TrackingWrites.Outcome) {
        Toast.makeText(context, outcome.message, Toast.LENGTH_LONG).show()
    }

    // Ignores taps while a write is in flight; any failure becomes a generic
    // outcome that is kept on the state and shown as a toast.
    fun runWrite(block: suspend () -> TrackingWrites.Outcome) {
        // A null tracking makes this a no-op. Setting busy before launching means a second tap in
        // the same frame is rejected before the first write starts.
        if (tracking == null || tracking.busy) return
        tracking.busy = true
        scope.launch {
            // Any exception thrown by the block is turned into a failed outcome with a generic
            // message, so the flag below is reset on both paths.
            val outcome = runCatching { block() }
                .getOrElse { TrackingWrites.Outcome(false, "Something went wrong. Try again.") }
            // busy is cleared before the outcome is stored and toasted. After this the next toggle
            // is accepted, whatever the result was.
            tracking.busy = false
            tracking.lastOutcome = outcome
            toast(outcome)
        }
    }

    // Dismissal only calls onDismiss, so the caller has to stop composing the sheet to close it.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Each item has a fixed key, so rows that appear or disappear (service rows, empty hint,
        // error) don't disturb the other items.
        LazyColumn(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 32.dp)) {
            // ── Header: poster + meta ──
            item(key = "header") {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 12.dp)) {
                    PrefetchingRemoteImage(
                        model = poster,
                        contentDescription = name,
                        modifier = Modifier.width(48.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            name,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                        // Joins the present parts with a bullet. For example, year 2020, type
                        // "movie" and rating "7.8" give "2020 • Movie • ★ 7.8". A null year and a
                        // blank rating leave just "Movie".
                        val headerMeta =
                            buildList {
                                year?.let { add(it.toString()) }
                                add(type.replaceFirstChar { it.uppercase() })
                                if (!rating.isNullOrBlank()) add("\u2605 $rating")
                            }.joinToString(" \u2022 ")
                        Text(headerMeta, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            item(key = "share") {
                // ── Share ──
                val shareUrl = shareUrlFor(type, metaId)
                // Opens the system chooser with a plain-text send intent, then dismisses the sheet
                // at once without waiting for the share to finish.
                ListRow(icon = Icons.Filled.Share, title = "Share", onClick = {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                // this. is required because the outer type parameter shadows
                                // Intent.type inside apply. Without it, the line would try to
                                // assign the read-only parameter.
                                this.type = "text/plain"
                                putExtra(Intent.EXTRA_SUBJECT, name)
                                // The subject carries the bare title. The body quotes the title
                                // and puts the share URL on its own line.
                                putExtra(Intent.EXTRA_TEXT, "Check out \"$name\" on ZenmeLix\n$shareUrl")
                            },
                            "Share",
                        ),
                    )
                    onDismiss()
                })
            }

            // ── Only the services the user connected appear here. ──
            if (tracking != null && tracking.writes.simklLinked) {
                // Each service row is added only when its linked flag on the writes object is
                // true. The rows always appear in this fixed order.
                item(key = "simkl") { SimklRow(tracking, palette, scope, context, type, metaId, name, year) }
            }
            if (tracking != null && tracking.writes.traktLinked) {
                item(key = "trakt") { TraktRow(tracking, scope, context, type, metaId, name) }
            }
            if (tracking != null && tracking.writes.mdbLinked) {
                item(key = "mdblist") { MdbListRow(tracking, palette, scope, context, type, metaId, name) }
            }

            // ── Local ZenmeLix: Plavio Library, Watched, Favorites ──
            if (repository != null && tracking != null) {
                // Checking both repository and tracking lets the compiler smart-cast each of them
                // to non-null inside this item.
                item(key = "plavio") {
                    Column {
                        Text(
                            text = "Local ZenmeLix",
                            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Plavio status chips; a library title without a status reads "Next to Watch".
                        val status = PlavioStatuses.resolved(
                            statusItems.firstOrNull { it.type == type && it.metaId == metaId }?.status,
                            inWatchlist = libraryItem != null,
                        )
                        // The status chips wrap onto extra lines when they don't fit, with 8 dp
                        // gaps in both directions.
                        FlowRow(
                            modifier = Modifier.padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            AddToListSheetPlavioContent(status, palette, scope, repository, addonId, type, metaId, name, poster)
                        }
                        // checked comes from the watchlist flow, not local state. The row flips
                        // only once the repository re-emits after the write, so a failed write
                        // leaves it unchanged.
                        ServiceToggleRow(
                            title = "Plavio Library",
                            checked = libraryItem != null,
                            onToggle = { desired -> runWrite { tracking.setLibrary(desired) } },
                        )
                        // Watched reads from WatchedMarks, while library and favorites read from
                        // repository flows. All three write through the tracking state.
                        ServiceToggleRow(
                            title = "Watched",
                            checked = isWatched,
                            onToggle = { desired ->
                                runWrite { tracking.setWatched(desired) }
                            },
                        )
                        ServiceToggleRow(
                            title = "Favorites",
                            checked = favoriteItem != null,
                            onToggle = { desired ->
                                runWrite { tracking.setFavorite(desired) }
                            },
                        )
                    }
                }
            }
            // The heading reads "Your custom lists" when the local section above is shown, and
            // "Add to your lists" when it isn't.
            item(key = "local_label") {
                Text(
                    text = if (repository != null) "Your custom lists" else "Add to your lists",
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The hint is hidden while a name is being typed, so it never sits above the open text
            // field.
            if (lists.isEmpty() && !creating) {
                item(key = "local_empty") {
                    Text(
                        text = "No lists yet \u2014 create one below.",
                        modifier = Modifier.padding(vertical = 8.dp), color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Keyed by list id, so each row keeps its own count subscription when lists are added
            // or reordered.
            items(lists, key = { it.id }) { list ->
                ListToggleRow(
                    list = list,
                    repository = listsRepository,
                    checked = list.id in containing,
                    onToggle = { isChecked ->
                        scope.launch {
                            // These writes bypass runWrite, so they have no busy guard, no toast
                            // and no inline error. The check mark follows the containing flow.
                            if (isChecked) {
                                listsRepository.addToList(list.id, addonId, type, metaId, name, poster)
                            } else {
                                listsRepository.removeFromListByMeta(list.id, type, metaId)
                            }
                        }
                    },
                )
            }

            item(key = "local_new") {
                if (creating) {
                    OutlinedTextField(
                        value = nameField,
                        onValueChange = { nameField = it },
                        singleLine = true,
                        placeholder = { Text("List name") },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        trailingIcon = {
                            TextButton(
                                enabled = nameField.trim().isNotEmpty(),
                                onClick = {
                                    scope.launch {
                                        // The name is trimmed, so "  Horror " becomes "Horror".
                                        // The Add button stays disabled until the trimmed text is
                                        // non-empty.
                                        val newList = listsRepository.createList(nameField.trim())
                                        // The returned value is passed where a list id is
                                        // expected. When it is null the title isn't added, but the
                                        // field still resets below.
                                        if (newList != null) {
                                            listsRepository.addToList(
                                                newList,
                                                addonId,
                                                type,
                                                metaId,
                                                name,
                                                poster,
                                            )
                                        }
                                        // The field is closed and cleared only after creation and
                                        // the add finish. Until then the typed name stays visible.
                                        creating = false
                                        nameField = ""
                                    }
                                },
                            ) {
                                Text("Add")
                            }
                        },
                    )
                } else {
                    // Only opens the text field. No list is created until Add is tapped.
                    ListRow(
                        icon = Icons.Filled.Add,
                        title = "New list",
                        tint = palette.accent,
                        onClick = { creating = true },
                    )
                }
            }

            // ── Run on app launch, for titles in the library ──
            if (repository != null && tracking != null) {
                item(key = "actions") {
                    val item = libraryItem
                    // There are three cases. A library entry with a trigger offers stopping it. A
                    // library entry without one offers setting "last-played". A title not in the
                    // library renders nothing here.
                    if (item != null && item.autoTrigger != null) {
                        // Clearing passes null as the trigger. The sheet dismisses without waiting
                        // for the write.
                        ListRow(icon = Icons.Filled.Stop, title = "Stop running on launch", onClick = {
                            scope.launch { repository.setAutoTrigger(item, null) }
                            onDismiss()
                        })
                    } else if (item != null) {
                        ListRow(
                            icon = Icons.Default.Bolt,
                            title = "Run on app launch",
                            onClick = {
                                scope.launch {
                                    // The launch runs in the sheet's scope, and onDismiss is
                                    // called right after it without awaiting the write.
                                    repository.setAutoTrigger(item, "last-played")
                                }
                                onDismiss()
                            },
                        )
                    }
                }
            }
            // Loud-failure surface: the last write error stays visible inside
            // the sheet.
            if (tracking != null) {
                // lastOutcome is set only by runWrite, so custom-list failures never reach this
                // row. A later successful write hides it.
                val err = tracking.lastOutcome
                if (err != null && !err.ok) {
                    item(key = "write_error") {
                        Text(
                            text = err.message,
                            modifier = Modifier.padding(vertical = 6.dp),
                            color = Color(0xFFE57373),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Small bold secondary-colour label with 8 dp of bottom padding, for headings above a group of
 * rows.
 */
@Composable
fun TrackingSectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 8.dp),
        color = textSecondary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Holds no state. A tap reports the opposite of checked, so the caller decides whether the row
 * actually changes. When enabled is false, taps are ignored.
 */
@Composable
fun ServiceToggleRow(
    title: String,
    checked: Boolean,
    enabled: Boolean = true,
    onToggle: (Boolean) -> Unit,
) {
    val palette = LocalPalette.current
    // Clipping comes before background, border and clickable so that all three, and the ripple,
    // follow the rounded shape. Inner padding comes after clickable so the whole padded area
    // responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(14.dp))
            .clickable(enabled = enabled) { onToggle(!checked) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A filled accent circle with a check mark when checked, and an outlined empty circle
        // otherwise.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(if (checked) palette.accent else Color.Transparent)
                .border(
                    1.5.dp,
                    if (checked) palette.accent else Color.White.copy(alpha = 0.45f),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = "Added",
                    modifier = Modifier.size(15.dp),
                    tint = palette.accentText,
                )
            }
        }
    }
}

/**
 * Same layout as ServiceToggleRow, plus a list icon and a live item count. Tapping always reports
 * the opposite of checked.
 */
@Composable
internal fun ListToggleRow(
    list: CustomList,
    repository: CustomListsRepository,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val palette = LocalPalette.current
    // Each row subscribes to its own count flow and shows 0 until the first value arrives.
    val count by repository.observeItemCount(list.id).collectAsState(initial = 0)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(14.dp))
            .clickable { onToggle(!checked) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.FormatListBulleted,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = textSecondary,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(list.name, color = textPrimary, style = MaterialTheme.typography.bodyLarge)
            // Picks the singular only for exactly one, so 1 gives "1 title" while 0 and 5 give "0
            // titles" and "5 titles".
            Text(
                "$count ${if (count == 1) "title" else "titles"}",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(if (checked) palette.accent else Color.Transparent)
                .border(
                    1.5.dp,
                    if (checked) palette.accent else Color.White.copy(alpha = 0.45f),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The check icon's description states the remove action, since a tap on a checked row
            // reports false.
            if (checked) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = "In list \u2014 tap to remove",
                    modifier = Modifier.size(15.dp),
                    tint = palette.accentText,
                )
            }
        }
    }
}
