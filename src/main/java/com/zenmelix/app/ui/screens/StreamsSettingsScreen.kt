/*
 * Builds the Compose settings screen for how stream sources are shown, sorted and autoplayed. It
 * reads `repository.settings` once and seeds local Compose state from it. Each user change updates
 * that local state and writes the new value straight to the `SettingsStore`. Three pickers are
 * driven by boolean flags: a list row sets a flag, the matching `SingleSelectDialog` composes
 * while the flag is true, and the dialog's `onSelect` stores the choice and clears the flag. Some
 * state is passed down as `MutableState` objects rather than plain values, so a row and the screen
 * read and change the same value.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hd
import androidx.compose.material.icons.filled.HdrOn
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenmelix.app.R
import com.zenmelix.app.data.AUTOPLAY_QUALITY_OPTIONS
import com.zenmelix.app.data.AUTOPLAY_SIZE_OPTIONS
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.autoplaySizeName
import com.zenmelix.app.ui.components.BadgeStyle
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.accentWarm
import com.zenmelix.app.ui.theme.textPrimary

@Composable
fun StreamsSettingsScreen(repository: StreamRepository, onBack: () -> Unit = {}) {
    // Every `remember` below seeds from the store only on first composition. A change made to the
    // store elsewhere does not show here until the screen leaves composition and comes back.
    val settings = repository.settings
    // Kept as a `MutableState` object, not a delegate, because `StreamsSettingsItemContent`
    // receives it as `qualityOrderDelegate` and can replace the list. `itemsIndexed` reads
    // `.value`, so a new list recomposes the quality rows.
    val qualityOrder = remember { mutableStateOf(settings.qualityOrder) }
    // The same `autoplay` object goes to the toggle row and to both autoplay option rows, so the
    // option rows follow the toggle without extra callbacks.
    val autoplay = remember { mutableStateOf(settings.streamAutoplay) }
    val autoplayQuality = remember { mutableStateOf(settings.autoplayQuality) }
    // A plain delegated `Int`, because `AutoplaySizeItem` only displays it and opens the picker
    // through a callback.
    var autoplayMaxSize by remember { mutableStateOf(settings.autoplayMaxSizeGb) }
    // Passed to `AutoplayQualityItem` as `qualityPickerOpen`, so that row opens the quality dialog
    // by setting `.value` itself, unlike the size and badge rows, which use callbacks.
    val showQualityPicker = remember { mutableStateOf(false) }
    var showSizePicker by remember { mutableStateOf(false) }
    // The store holds the enum's `name`, which `onSelect` below writes, while the dialog shows and
    // matches `displayName`. `fromName` converts the stored text back to an enum entry.
    var badgeStyle by remember { mutableStateOf(BadgeStyle.fromName(settings.streamCapsuleStyle)) }
    var showBadgeStylePicker by remember { mutableStateOf(false) }

    // Dialogs are declared before the list, but `AlertDialog` draws in its own window, so this
    // order does not affect layout. Each dialog composes only while its flag is true.
    if (showBadgeStylePicker) {
        SingleSelectDialog(
            title = "Badge style",
            options = BadgeStyle.entries.map { it.displayName },
            selected = badgeStyle.displayName,
            onDismiss = { showBadgeStylePicker = false },
            onSelect = { name ->
                val style = BadgeStyle.entries.first { it.displayName == name }
                badgeStyle = style
                settings.streamCapsuleStyle = style.name
                showBadgeStylePicker = false
            }
        )
    }

    // The quality is stored as the option string itself, with no mapping step, so `selected`
    // compares against the stored value directly.
    if (showQualityPicker.value) {
        SingleSelectDialog(
            title = "Preferred quality",
            options = AUTOPLAY_QUALITY_OPTIONS,
            selected = autoplayQuality.value,
            onDismiss = { showQualityPicker.value = false },
            onSelect = { value ->
                autoplayQuality.value = value
                settings.autoplayQuality = value
                showQualityPicker.value = false
            }
        )
    }

    if (showSizePicker) {
        // `AUTOPLAY_SIZE_OPTIONS` holds pairs of stored `Int` and shown label. The dialog lists
        // the labels and marks the one `autoplaySizeName` returns for the current number.
        // `onSelect` maps the chosen label back to its number.
        SingleSelectDialog(
            title = "Max file size",
            options = AUTOPLAY_SIZE_OPTIONS.map { it.second },
            selected = autoplaySizeName(autoplayMaxSize),
            onDismiss = { showSizePicker = false },
            onSelect = { name ->
                // Unknown labels fall back to 0 (no size limit option)
                val value = AUTOPLAY_SIZE_OPTIONS.firstOrNull { it.second == name }?.first ?: 0
                autoplayMaxSize = value
                settings.autoplayMaxSizeGb = value
                showSizePicker = false
            }
        )
    }

    GlowBackground {
        // Only the bottom padding is set, so the last note does not sit against the screen edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(0.dp, 0.dp, 0.dp, 24.dp)
        ) {

            // The fixed string keys and the quality strings share one key space. A repeated key
            // makes `LazyColumn` throw, so `qualityOrder` must hold no duplicates and no value
            // equal to a fixed key.
            item(key = "header") { SettingsSectionHeader("Streams", onBack = onBack) }

            // ─── Appearance ───────────────────────────────────────────────────────
            item(key = "dressingHeader") { DressingHeader() }
            item(key = "badgeStyle") {
                BadgeStyleItem(badgeStyle = badgeStyle, onOpenPicker = { showBadgeStylePicker = true })
            }
            item(key = "capsuleGroupsHeader") { CapsuleGroupsHeader() }

            // Each capsule toggle reads and writes `settings` itself. The screen keeps no state
            // for them.
            item(key = "capsuleGroupResolution") { CapsuleGroupResolution(settings = settings) }
            item(key = "capsuleGroupHdr") { CapsuleGroupHeader(settings = settings) }
            item(key = "capsuleGroupAudio") { StreamAudioToggleItem(settings = settings) }
            item(key = "capsuleGroupLanguages") { StreamLanguagesToggleItem(settings = settings) }
            item(key = "capsuleGroupSourceCodec") { StreamSourceCodecToggleItem(settings = settings) }
            item(key = "capsuleGroupSize") { StreamSizeToggleItem(settings = settings) }
            item(key = "dressingBadgePos") { DressingBadgePosition(settings = settings) }
            item(key = "dressingLogos") { AddonLogosToggleItem(settings = settings) }

            // ─── Quality Order ───────────────────────────────────────────────────
            item(key = "qualityOrderHeader") { QualityOrderHeader() }
            // Keyed by the quality value, so when an entry moves, its item state moves with it
            // instead of staying at the old position. The content gets the index and the whole
            // list, not the item, so it can work with an entry's neighbours.
            itemsIndexed(qualityOrder.value, key = { _, q -> q }) { index, _ ->
                StreamsSettingsItemContent(
                    items = qualityOrder.value,
                    settings = settings,
                    qualityOrderDelegate = qualityOrder,
                    index = index,
                )
            }
            item(key = "qualityOrderNote") { QualityOrderNote() }

            // ─── Autoplay ────────────────────────────────────────────────────────
            item(key = "autoplayHeader") { AutoplayHeader() }
            // This row gets both the store and the shared `autoplay` state. The quality and size
            // rows below only read that state.
            item(key = "autoplay") {
                AutoplayToggleItem(settings = settings, autoplay = autoplay)
            }
            item(key = "autoplayQuality") {
                AutoplayQualityItem(
                    autoplay = autoplay,
                    autoplayQuality = autoplayQuality,
                    qualityPickerOpen = showQualityPicker
                )
            }
            item(key = "autoplaySize") {
                AutoplaySizeItem(
                    autoplay = autoplay,
                    autoplayMaxSize = autoplayMaxSize,
                    onOpenPicker = { showSizePicker = true }
                )
            }
            item(key = "autoplayNote") { AutoplayNote() }
        }
    }
}

/**
 * Shows a scrollable list of radio rows. The only button is a back action that dismisses, and
 * picking happens by tapping a row. The dialog never closes itself: each caller's `onSelect`
 * clears its own flag. If `selected` matches no option, no radio is checked.
 */
@Composable
private fun SingleSelectDialog(
    title: String,
    options: List<String>,
    selected: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                androidx.compose.material3.Text(stringResource(R.string.dialog_back), color = accentWarm)
            }
        },
        title = { androidx.compose.material3.Text(text = title, color = textPrimary) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                items(options.size) { idx ->
                    SingleSelectOption(options, idx, selected, onSelect)
                }
            }
        }
    )
}

/** One option row of [SingleSelectDialog]; a tap on the row or its radio picks it. */
@Composable
private fun SingleSelectOption(options: List<String>, idx: Int, selected: String, onSelect: (String) -> Unit) {
    val option = options[idx]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(option) }
            .tvFocusRing(RoundedCornerShape(10.dp))
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = option == selected,
            onClick = { onSelect(option) },
            colors = RadioButtonDefaults.colors(selectedColor = LocalPalette.current.accent),
        )
        Spacer(Modifier.width(12.dp))
        androidx.compose.material3.Text(option, color = textPrimary)
    }
}

/** A small section title between the groups of this screen. */
@Composable
private fun StreamsSectionLabel(title: String, subtitle: String? = null) {
    // Uses the same header as the screen title, but passes a subtitle instead of `onBack`.
    SettingsSectionHeader(title, subtitle)
}

/** A line of help text under a group. */
@Composable
private fun StreamsNote(text: String) {
    androidx.compose.material3.Text(
        text,
        color = textSecondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
    )
}

@Composable
private fun DressingHeader() = StreamsSectionLabel("Stream cards", "How each source is dressed in the list")

@Composable
private fun CapsuleGroupsHeader() =
    StreamsSectionLabel("Capsules", "Which facts of a release show as capsules on its card")

@Composable
private fun QualityOrderHeader() = StreamsSectionLabel("Quality order", "Sources are sorted by this order, best first")

@Composable
private fun QualityOrderNote() =
    StreamsNote("Move a quality up to prefer it. Sources whose quality isn't listed come last.")

/**
 * This is the only section label here without a subtitle, since `subtitle` defaults to null.
 */
@Composable
private fun AutoplayHeader() = StreamsSectionLabel("Autoplay")

@Composable
private fun AutoplayNote() =
    StreamsNote("With autoplay on, Play starts the best source for your rule instead of opening the list.")

/** The badge-style row; tapping opens the style picker. */
@Composable
private fun LazyItemScope.BadgeStyleItem(badgeStyle: BadgeStyle, onOpenPicker: () -> Unit) {
    SettingsNavRow(
        icon = Icons.Filled.Style,
        title = "Badge style",
        subtitle = badgeStyle.displayName,
        onClick = onOpenPicker,
        showSubBelow = false,
    )
}

/** A capsule toggle that reads its value once and writes it back through [write]. */
@Composable
private fun StreamsStoredToggle(
    icon: ImageVector,
    title: String,
    subtitle: String,
    initial: Boolean,
    write: (Boolean) -> Unit,
) {
    // `remember` has no key, so `initial` is read only on first composition. Later changes to the
    // stored value are not picked up while this item stays composed.
    val state = remember { mutableStateOf(initial) }
    SettingsToggleRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        checked = state.value,
        onCheckedChange = { state.value = it; write(it) },
    )
}

/** Group resolution tags into one capsule. */
@Composable
private fun LazyItemScope.CapsuleGroupResolution(settings: SettingsStore) = StreamsStoredToggle(
    Icons.Filled.Hd, "Resolution", "4K, 1080p, 720p and the like",
    settings.streamCapsuleGroupResolution,
) { settings.streamCapsuleGroupResolution = it }

/** Group HDR and Dolby Vision tags into one capsule. */
@Composable
private fun LazyItemScope.CapsuleGroupHeader(settings: SettingsStore) = StreamsStoredToggle(
    Icons.Filled.HdrOn, "HDR", "HDR10, HDR10+ and Dolby Vision",
    settings.streamCapsuleGroupHdr,
) { settings.streamCapsuleGroupHdr = it }

/** Show the badges above a stream's title instead of below it. */
@Composable
private fun LazyItemScope.DressingBadgePosition(settings: SettingsStore) = StreamsStoredToggle(
    Icons.Filled.VerticalAlignTop, "Badges on top", "Show the capsules above the stream's title",
    settings.streamBadgeTop,
) { settings.streamBadgeTop = it }

/** The autoplay size-cap row, dimmed and inert while autoplay is off, like [AutoplayQualityItem]. */
@Composable
private fun LazyItemScope.AutoplaySizeItem(
    autoplay: MutableState<Boolean>,
    autoplayMaxSize: Int,
    onOpenPicker: () -> Unit,
) {
    // Read from the shared `autoplay` state, so switching autoplay off dims this row to 45%
    // opacity and makes its click do nothing.
    val enabled = autoplay.value
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .alpha(if (enabled) 1f else 0.45f),
        onClick = { if (enabled) onOpenPicker() },
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            SettingsIconTile(Icons.Filled.Storage, "Max file size")
            Spacer(Modifier.width(14.dp))
            // `weight(1f)` lets the text column take the leftover width, which pushes the size
            // label to the row's end.
            Column(Modifier.weight(1f)) {
                androidx.compose.material3.Text(
                    "Max file size",
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(2.dp))
                androidx.compose.material3.Text(
                    if (autoplayMaxSize <= 0) "Any size can autoplay" else "Skip bigger files when autoplaying",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            androidx.compose.material3.Text(
                autoplaySizeName(autoplayMaxSize),
                color = LocalPalette.current.accent,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
