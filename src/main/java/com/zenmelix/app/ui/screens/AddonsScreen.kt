/*
 * Builds the Addons screen from the repository's addon flow, plus dialog and selection state held
 * in remembered MutableStates. Two LaunchedEffects turn pending links into open dialogs, the
 * LazyColumn swaps the install card for the share card while selectionMode is on, and each addon
 * row comes from the list sorted by sortOrder. AddAddonDialog and ImportBundleDialog both call
 * AddonsViewModel and read its addState, disabling buttons while Adding and showing an Error
 * message. The helpers below (logo, pills, stat column, list-field parser, switch colours) are
 * shared with this package's card and item composables.
 */
package com.zenmelix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.rememberIsTv
import org.json.JSONArray

/** Progress of adding addons (from a URL or a bundle); Error carries the message to show. */
sealed interface AddUiState {
    data object Idle : AddUiState
    /**
     * Both dialogs check for Adding to disable their buttons and to ignore dismiss requests while
     * a request is running.
     */
    data object Adding : AddUiState
    /**
     * Error keeps the dialog open, and its message shows under the field, or under the install
     * card when no dialog is open.
     */
    data class Error(val message: String) : AddUiState
}

/**
 * The Addons screen: install from a manifest URL, import or share a bundle, and enable, star,
 * reorder, refresh, configure or remove each installed addon.
 *
 * A pending `stremio://` manifest URL or `plavio-addons://` bundle (set by MainActivity's link
 * handlers) is taken here once: it is cleared in the repository and opens the matching dialog
 * prefilled, so nothing is installed until the user confirms.
 */
@Composable
fun AddonsScreen(
    repository: StreamRepository,
    onBack: () -> Unit,
    onTvAddonSetup: () -> Unit,
) {
    // The viewModel initializer runs only when no AddonsViewModel exists yet for this owner, so
    // the repository passed on later recompositions is not used.
    val vm: AddonsViewModel = viewModel { AddonsViewModel(repository) }
    val context = LocalContext.current
    val isTv = rememberIsTv()
    // addons is the repository's current list; every count and ordering below is derived from it
    // on each recomposition.
    val addons by repository.addons.collectAsState()

    // Selection state lives here so that the header, share card and rows all read and write the
    // same values.
    val selectionMode = remember { mutableStateOf(false) }
    // Ids are held in an immutable Set, so a change must assign a new set for readers to
    // recompose.
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The add-by-URL dialog and the bundle import dialog, each with the text it opens with.
    val showDialog = remember { mutableStateOf(false) }
    // dialogUrl prefills the add dialog and is reset to empty whenever that dialog closes.
    val dialogUrl = remember { mutableStateOf("") }
    val showImportDialog = remember { mutableStateOf(false) }
    // importCode does the same for the bundle dialog.
    val importCode = remember { mutableStateOf("") }

    // Links from outside are consumed once: clearing them stops MainActivity from sending the user
    // here again, and the dialog asks before anything is installed.
    val pendingManifestUrl by repository.pendingManifestUrl.collectAsState()
    val pendingBundle by repository.pendingAddonBundle.collectAsState()
    // Because the effect is keyed on the value, it reruns for every new link, and a null value
    // returns at once.
    LaunchedEffect(pendingManifestUrl) {
        val url = pendingManifestUrl ?: return@LaunchedEffect
        // The link is cleared before the dialog opens, so it is taken only once even if this
        // composable recomposes or is entered again.
        repository.clearPendingManifestUrl()
        vm.reset()
        dialogUrl.value = url
        // Opening one dialog closes the other, so an incoming link never stacks on top of an open
        // dialog.
        showImportDialog.value = false
        showDialog.value = true
    }
    LaunchedEffect(pendingBundle) {
        val code = pendingBundle ?: return@LaunchedEffect
        repository.clearPendingAddonBundle()
        vm.reset()
        importCode.value = code
        showDialog.value = false
        showImportDialog.value = true
    }

    // Back first leaves selection mode, then the screen.
    BackHandler(enabled = selectionMode.value) {
        // Leaving selection also empties the set, so the next selection starts with nothing
        // ticked.
        selectionMode.value = false
        selectedIds.value = emptySet()
    }

    // Every installed addon is shown, in the stored order that moves swap.
    val visibleAddons = addons
    // The sort is remembered against the list instance, so it reruns only when the repository
    // emits a new list. sortedBy is stable, so addons with equal sortOrder keep the repository's
    // order.
    val visibleOrdered = remember(visibleAddons) { visibleAddons.sortedBy { it.sortOrder } }
    // Counts enabled addons among all installed ones; for example, 5 installed with 2 disabled
    // gives 3.
    val visibleEnabledCount = visibleAddons.count { it.enabled }
    val addState = vm.addState

    GlowBackground {
        // The 104dp bottom padding lets the last item scroll well clear of the screen's bottom
        // edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 104.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Fixed string keys give each card a stable item identity as optional items appear and
            // disappear.
            item(key = "header") {
                AddonsHeaderItem(selectionMode, selectedIds, showImportDialog, visibleAddons, visibleEnabledCount, vm, onBack)
            }
            // Selection mode swaps the install card and its error line for the share card of the
            // ticked addons.
            if (selectionMode.value) {
                item(key = "share") { ShareBundleItem(visibleOrdered, context, selectedIds) }
            } else {
                item(key = "install") { AddonsInstallItem(vm, showDialog) }
                // A refused URL from the install card is explained here; the dialogs show their own.
                if (addState is AddUiState.Error && !showDialog.value && !showImportDialog.value) {
                    item(key = "install-error") {
                        Text(addState.message, color = Color(0xFFF87171), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Stats appear only when at least one addon is installed.
            if (visibleAddons.isNotEmpty()) {
                item(key = "stats") { with(AddonsStatsItem(visibleAddons, visibleEnabledCount)) { Content() } }
            }
            // The TV setup card is offered on TV only and is hidden during selection.
            if (isTv && !selectionMode.value) {
                item(key = "tv-setup") { AddonsTvSetupItem(onTvAddonSetup) }
            }
            item(key = "starred-hint") { StarredHintItem(visibleAddons) }
            // With no addons, the empty-state item replaces the list; it gets the same vm and
            // showDialog as the install card.
            if (visibleAddons.isEmpty()) {
                item(key = "empty") { EmptyAddonsItem(vm, showDialog) }
            } else {
                // list and visibleOrdered are the same sorted list, and the row content receives
                // it twice.
                val list = visibleOrdered
                // Rows are counted by index; the key and content-type helpers are built from each
                // addon's id selector and the list itself.
                items(
                    list.size,
                    KeyedItemAt({ it.id }, list),
                    AddonsListContentType({ "addon" }, list),
                ) { idx -> with(AddonsListItemContent(list, visibleOrdered, vm, selectionMode, selectedIds)) { Content(idx) } }
            }
            // The logo toggle is the last item in every state, including selection mode and the
            // empty list.
            item(key = "logos") { AddonLogosToggleItem(repository.settings) }
        }
    }

    if (showDialog.value) {
        // Dismissing clears the prefilled URL and resets the view model, so reopening from the
        // install card starts empty.
        AddAddonDialog(
            vm = vm,
            initialUrl = dialogUrl.value,
            onDismiss = { showDialog.value = false; dialogUrl.value = ""; vm.reset() },
            onImportBundle = {
                showDialog.value = false
                dialogUrl.value = ""
                vm.reset()
                showImportDialog.value = true
            },
        )
    }
    if (showImportDialog.value) {
        // The bundle dialog is drawn the same way, outside the list, and dismissing it also clears
        // its code.
        ImportBundleDialog(
            vm = vm,
            initialCode = importCode.value,
            onDismiss = { showImportDialog.value = false; importCode.value = ""; vm.reset() },
        )
    }
}

/**
 * One installed addon: the card body, a retry after a failed refresh, and the remove
 * confirmation that the card's delete button opens.
 */
@Composable
internal fun AddonCard(
    addon: InstalledAddon,
    refreshing: Boolean,
    note: RefreshNote?,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    selectionMode: Boolean,
    isSelected: Boolean,
    onToggleEnabled: (Boolean) -> Unit,
    onRemove: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onToggleSelected: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onToggleStar: () -> Unit,
) {
    val palette = LocalPalette.current
    // The remove confirmation flag is per card, remembered inside this composable, so one card's
    // dialog never opens another's.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // In selection mode a tap anywhere on the card ticks it.
    GlassCard(Modifier.fillMaxWidth(), onClick = if (selectionMode) onToggleSelected else null) {
        Box {
            // AddonCardContent draws all the controls; this card only adds the retry button and
            // owns the delete-dialog flag it hands over.
            AddonCardContent(
                addon = addon,
                palette = palette,
                selectionMode = selectionMode,
                selected = isSelected,
                onSelect = onToggleSelected,
                onToggle = onToggleEnabled,
                canUp = canMoveUp,
                onUp = onMoveUp,
                canDown = canMoveDown,
                onDown = onMoveDown,
                onRefresh = onRefresh,
                refreshing = refreshing,
                refreshNote = note,
                onStar = onToggleStar,
                showDeleteDialog = showDeleteDialog,
            )
        }
        // note?.isError == true treats a missing note as no error, and Retry also stays hidden
        // while a refresh is running.
        if (note?.isError == true && !refreshing) {
            TextButton(onClick = onRetry, modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)) {
                Text("Retry", color = palette.accent, fontWeight = FontWeight.Bold)
            }
        }
    }
    if (showDeleteDialog.value) {
        // Confirm closes the dialog before calling onRemove, so the dialog is gone even if the
        // removal takes this card out of the list.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showDeleteDialog.value = false; onRemove() }) {
                    Text("Remove", color = Color(0xFFF87171), fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) { Text("Cancel", color = textSecondary) }
            },
            title = { Text("Remove ${addon.name}?", color = textPrimary) },
            text = { Text("Its catalogs and streams disappear from Plavio. You can add it again from its URL.", color = textSecondary) },
            containerColor = palette.panel,
        )
    }
}

/** The addon's logo on a rounded tile, or its initial when it has no logo. */
@Composable
internal fun AddonLogo(addon: InstalledAddon, size: Dp) {
    val palette = LocalPalette.current
    Box(
        Modifier.size(size).clip(RoundedCornerShape(12.dp)).background(palette.accent.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        // logoUrl is checked for blank here even though SafePosterImage also skips blank URLs,
        // because a blank URL must show the initial instead of an empty tile.
        if (addon.logoUrl.isNotBlank()) {
            // Fit keeps the whole logo visible inside the tile rather than cropping it.
            SafePosterImage(url = addon.logoUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else {
            // The initial is the first character after trimming, uppercased: "  cinema" gives "C",
            // and a blank name gives "?".
            Text(
                addon.name.trim().take(1).uppercase().ifEmpty { "?" },
                color = palette.accent,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

/** A small neutral capsule under an addon card, e.g. "Active" or "3 resources". */
@Composable
internal fun MetaPill(text: String) {
    // 50 percent corners keep the ends fully round whatever the text length.
    Text(
        text,
        color = textSecondary,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.06f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** A tinted summary capsule in the addons header, e.g. "3 enabled". */
@Composable
internal fun StatPill(text: String, color: Color) {
    // The fill is the text colour at 12% alpha, so each pill is tinted to match its own label.
    Text(
        text,
        color = color,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** A big number over its label, one of the three columns of the stats card. */
@Composable
internal fun StatColumn(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The value is drawn in the accent at headline size and the label in secondary text, so
        // the number reads first.
        Text(value, color = LocalPalette.current.accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = textSecondary, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Reads a stored addon list field ("movie,series" or a JSON array such as ["movie","series"])
 * into its trimmed, non-blank entries. A malformed JSON array throws.
 */
internal fun parseAddonListField(value: String): List<String> {
    // Trimming first lets a JSON array with leading spaces still take the JSON branch, and turns a
    // whitespace-only value into an empty one.
    val raw = value.trim()
    if (raw.isEmpty()) return emptyList()
    val parts = if (raw.startsWith("[")) {
        val arr = JSONArray(raw)
        (0 until arr.length()).map { arr.getString(it) }
    } else {
        // Any value that doesn't start with [ is treated as comma-separated, including a single
        // name with no comma: "movie" gives ["movie"].
        raw.split(",")
    }
    // Both paths trim each entry and drop empty ones: " movie, ,series " gives ["movie",
    // "series"].
    return parts.map { it.trim() }.filter { it.isNotEmpty() }
}

/** Switch colours of the settings rows: the accent track when on. */
@Composable
internal fun settingsSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedTrackColor = LocalPalette.current.accent,
    checkedThumbColor = LocalPalette.current.onAccent,
)

/** Card that opens the TV addon setup (pairing a phone by QR code). */
@Composable
internal fun TvSetupCard(onGoToTvSetup: () -> Unit) {
    val accent = LocalPalette.current.accent
    GlassCard(Modifier.fillMaxWidth(), onClick = onGoToTvSetup) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Tv, contentDescription = null, tint = accent, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(14.dp))
            // The weighted text column keeps the chevron at the right edge whatever the text
            // length.
            Column(Modifier.weight(1f)) {
                Text("Add addons from your phone", color = textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("Scan a QR code and paste manifest URLs — no typing with the remote.", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textSecondary)
        }
    }
}

/**
 * Add one addon by its manifest URL. The dialog closes only when the install succeeds; a refused
 * URL keeps it open with the reason.
 */
@Composable
private fun AddAddonDialog(
    vm: AddonsViewModel,
    initialUrl: String,
    onDismiss: () -> Unit,
    onImportBundle: () -> Unit,
) {
    val palette = LocalPalette.current
    // Because it is keyed on initialUrl, the field is reset when a new prefilled URL arrives;
    // otherwise it keeps what the user typed across recompositions.
    val url = remember(initialUrl) { mutableStateOf(initialUrl) }
    val state = vm.addState
    // Back and outside taps are ignored while Adding, so the dialog cannot disappear in the middle
    // of an install.
    AlertDialog(
        onDismissRequest = { if (state !is AddUiState.Adding) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = { vm.addAddon(url.value.trim(), onDismiss) },
                enabled = state !is AddUiState.Adding && url.value.isNotBlank(),
            ) { AddAddonButtonLabel(state) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = state !is AddUiState.Adding) { Text("Cancel", color = textSecondary) }
        },
        title = { Text("Add addon", color = textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("Paste the addon's manifest URL (it usually ends in /manifest.json).", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                AddonsDialogField(url, "Manifest URL", "https://addons.example/manifest.json")
                // The view model's error, such as a refused URL, shows here while the dialog stays
                // open for another try.
                if (state is AddUiState.Error) {
                    Spacer(Modifier.height(8.dp))
                    Text(state.message, color = Color(0xFFF87171), style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(4.dp))
                // Like Cancel, the switch to bundle import is disabled while Adding.
                TextButton(onClick = onImportBundle, enabled = state !is AddUiState.Adding) {
                    Text("Have a Plavio addon bundle? Import it", color = palette.accent)
                }
            }
        },
        containerColor = palette.panel,
    )
}

/**
 * Import a Plavio addon bundle (a share code or a plavio-addons:// link). After the import the
 * summary replaces the field and the confirm button closes the dialog.
 */
@Composable
private fun ImportBundleDialog(
    vm: AddonsViewModel,
    initialCode: String,
    onDismiss: () -> Unit,
) {
    val palette = LocalPalette.current
    // As in the add dialog, the field is reset only when initialCode changes.
    val code = remember(initialCode) { mutableStateOf(initialCode) }
    // result stays null until an import reports at least one addon. Once it is set, the confirm
    // button becomes Done and the text shows the summary instead of the field.
    val result = remember { mutableStateOf<String?>(null) }
    val state = vm.addState
    AlertDialog(
        onDismissRequest = { if (state !is AddUiState.Adding) onDismiss() },
        confirmButton = {
            if (result.value == null) {
                // The trimmed code goes to the view model, whose callback receives the imported,
                // failed and skipped counts.
                TextButton(
                    onClick = {
                        vm.importBundle(code.value.trim()) { imported, failed, skipped ->
                            // A code that isn't a bundle reports all zeros with an error state, and
                            // the dialog stays open on it.
                            if (imported + failed + skipped > 0) result.value = importSummary(imported, failed, skipped)
                        }
                    },
                    enabled = state !is AddUiState.Adding && code.value.isNotBlank(),
                ) { with(ImportBundleDialogLabel(state)) { Content() } }
            } else {
                // Done goes through onDismiss, which also clears importCode and resets the view
                // model.
                TextButton(onClick = onDismiss) { Text("Done", color = palette.accent, fontWeight = FontWeight.Bold) }
            }
        },
        dismissButton = { ImportBundleDialogContent(onDismiss, result)() },
        title = { Text("Import addon bundle", color = textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                val summary = result.value
                if (summary != null) {
                    Text(summary, color = textPrimary)
                } else {
                    Text("Paste a Plavio addon bundle shared with you. Addons you already have are skipped.", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    AddonsDialogField(code, "Bundle code", "plavio-addons://…")
                    // Errors can show only before a result exists; once a summary appears, both
                    // the field and the error are gone.
                    if (state is AddUiState.Error) {
                        Spacer(Modifier.height(8.dp))
                        Text(state.message, color = Color(0xFFF87171), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        containerColor = palette.panel,
    )
}

/** E.g. "Installed 2 addons · 1 already installed · 1 failed". */
private fun importSummary(imported: Int, failed: Int, skipped: Int): String =
    listOfNotNull(
        "Installed $imported addon${if (imported == 1) "" else "s"}",
        "$skipped already installed".takeIf { skipped > 0 },
        "$failed failed".takeIf { failed > 0 },
    ).joinToString(" · ")

/**
 * Shared single-line text field for both dialogs. It writes each edit straight into the caller's
 * MutableState, so the dialog reads the current text from the same state it passed in.
 */
@Composable
private fun AddonsDialogField(value: MutableState<String>, label: String, placeholder: String) {
    val accent = LocalPalette.current.accent
    // Transparent containers let the dialog panel show through, while the accent marks the focused
    // border and label.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = accent,
            unfocusedBorderColor = glassBorder,
            focusedLabelColor = accent,
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
        ),
    )
}
