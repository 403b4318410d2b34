package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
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

/**
 * Settings screen for stream appearance, quality order and autoplay. Every change is written to
 * repository.settings at once, with no separate save step.
 */
@Composable
fun StreamsSettingsScreen(repository: StreamRepository, onBack: () -> Unit = {}) {
    val settings = repository.settings
    // These values are read from settings only on first composition. Later changes made to
    // settings elsewhere will not show until the screen leaves composition and returns.
    var qualityOrder by remember { mutableStateOf(settings.qualityOrder) }
    var autoplay by remember { mutableStateOf(settings.streamAutoplay) }
    var autoplayQuality by remember { mutableStateOf(settings.autoplayQuality) }
    var autoplayMaxSize by remember { mutableStateOf(settings.autoplayMaxSizeGb) }
    var showQualityPicker by remember { mutableStateOf(false) }
    var showSizePicker by remember { mutableStateOf(false) }
    var badgeStyle by remember { mutableStateOf(BadgeStyle.fromName(settings.streamCapsuleStyle)) }
    var showBadgeStylePicker by remember { mutableStateOf(false) }

    if (showBadgeStylePicker) {
        // The options come from BadgeStyle.entries, so first always finds a match. If two styles
        // shared a display name, the first one would always be picked.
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

    // The choice is stored in both local state and settings so the row updates without rereading
    // settings.
    if (showQualityPicker) {
        SingleSelectDialog(
            title = "Preferred quality",
            options = AUTOPLAY_QUALITY_OPTIONS,
            selected = autoplayQuality,
            onDismiss = { showQualityPicker = false },
            onSelect = { value ->
                autoplayQuality = value
                settings.autoplayQuality = value
                showQualityPicker = false
            }
        )
    }

    if (showSizePicker) {
        // The size value is shown and chosen by its label. The label found for the stored value
        // marks the current choice, and the picked label is mapped back to its number.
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
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(0.dp, 0.dp, 0.dp, 24.dp)
        ) {

            item(key = "header") { HeaderItem(onBack) }

            // ─── Appearance ───────────────────────────────────────────────────────
            item(key = "dressingHeader") { DressingHeader() }
            item(key = "badgeStyle") {
                BadgeStyleItem(badgeStyle = badgeStyle, onOpenPicker = { showBadgeStylePicker = true })
            }
            item(key = "capsuleGroupsHeader") { CapsuleGroupsHeader() }

            item(key = "capsuleGroupResolution") { CapsuleGroupResolution(settings = settings) }
            item(key = "capsuleGroupHdr") { CapsuleGroupHeader(settings = settings) }
            item(key = "capsuleGroupAudio") { CapsuleGroupAudio(settings = settings) }
            item(key = "capsuleGroupLanguages") { CapsuleGroupLanguages(settings = settings) }
            item(key = "capsuleGroupSourceCodec") { CapsuleGroupSourceCodec(settings = settings) }
            item(key = "capsuleGroupSize") { CapsuleGroupSize(settings = settings) }
            item(key = "dressingBadgePos") { DressingBadgePosition(settings = settings) }
            item(key = "dressingLogos") { DressingLogos(settings = settings) }

            // ─── Quality Order ───────────────────────────────────────────────────
            item(key = "qualityOrderHeader") { QualityOrderHeader() }
            // Each quality string is its own key, so entries must be unique. They must also differ
            // from the fixed keys such as "header", or LazyColumn throws on the duplicate key.
            // Keys keep a row's state with its value when the order changes.
            itemsIndexed(qualityOrder, key = { _, q -> q }) { index, quality ->
                QualityOrderItem(
                    qualityOrder = qualityOrder,
                    settings = settings,
                    index = index,
                    quality = quality,
                    onQualityOrderChange = { qualityOrder = it }
                )
            }
            item(key = "qualityOrderNote") { QualityOrderNote() }

            // ─── Autoplay ────────────────────────────────────────────────────────
            item(key = "autoplayHeader") { AutoplayHeader() }
            item(key = "autoplay") {
                AutoplayItem(settings = settings, autoplay = autoplay, onAutoplayChange = { autoplay = it })
            }
            // Both autoplay rows get the local toggle value, so they follow it as soon as it
            // changes.
            item(key = "autoplayQuality") {
                AutoplayQualityItem(
                    autoplay = autoplay,
                    autoplayQuality = autoplayQuality,
                    onOpenPicker = { showQualityPicker = true }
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

@Composable
private fun SingleSelectDialog(
    title: String,
    options: List<String>,
    selected: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // The only button closes the dialog without change. Tapping an option saves it at once through
    // onSelect.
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
                // Options are laid out by index. The list is capped at 320dp high, so long lists
                // scroll inside the dialog.
                items(options.size) { idx ->
                    SingleSelectOption(options, idx, selected, onSelect)
                }
            }
        }
    )
}
