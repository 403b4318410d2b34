/*
 * Shows the streams found for a title in two forms: a card over a dimmed scrim, and a full-page
 * list. Both build a stream browser state from the streams, settings and addon logos. Addon tabs
 * and quality pills change that state, and only its filtered streams are listed. Both forms treat
 * a non-empty stream list as ready, and show the empty state only when the raw list is empty. On
 * TV the full page swaps in a focusable chip row whose first chip requests focus once. `loading ||
 * loadingMore` drives the "still looking" hints.
 */
package com.zenmelix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.ui.components.AddonTabs
import com.zenmelix.app.ui.components.GlassIconButton
import com.zenmelix.app.ui.components.OrbitDots
import com.zenmelix.app.ui.components.QualityPills
import com.zenmelix.app.ui.components.StreamList
import com.zenmelix.app.ui.components.StreamTab
import com.zenmelix.app.ui.components.rememberStreamBrowserState
import com.zenmelix.app.ui.components.streamListItems
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/** Corner shape of the source picker card. */
internal val PickerShape: Shape = RoundedCornerShape(22.dp)

/** Click of one tab chip of the source picker's tab row: selects that tab. */
internal class PickerTabClick(
    private val tabState: PickerTabState,
    private val tab: StreamTab,
) : () -> Unit {
    // Passes only the tab's key to the selection handler.
    override fun invoke() = tabState.onSelect(tab.key)
}

/**
 * The quick source picker over the detail page: a dimmed scrim (a tap on it or Back dismisses)
 * holding the [SourcePickerContent] card.
 */
@Composable
internal fun SourcePickerOverlay(
    visible: Boolean,
    streams: List<StreamItem>,
    loading: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onPick: (StreamItem) -> Unit,
    onDownload: (StreamItem) -> Unit,
    settings: SettingsStore?,
    addonLogos: Map<String, String>,
    loadingMore: Boolean,
) {
    // The handler is enabled only while the overlay is visible, so Back reaches other handlers
    // when the overlay is hidden.
    BackHandler(enabled = visible, onBack = onDismiss)
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        // Built inside AnimatedVisibility and invoked with that scope as receiver, so the card can
        // join the enter and exit fades.
        val card = SourcePickerContent(streams, loading, error, onDismiss, onRetry, onPick, onDownload, settings, addonLogos, loadingMore)
        // A tap on the scrim dismisses the overlay, and the null indication stops it drawing a
        // ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            card(this@AnimatedVisibility)
        }
    }
}

/**
 * Body of the picker card: a header with the count and a close button, the addon and quality
 * filters, then the filtered streams. While nothing has arrived it shows the loading, error or
 * empty state instead.
 */
@Composable
internal fun PickerCardBody(
    streams: List<StreamItem>,
    loading: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onPick: (StreamItem) -> Unit,
    onDownload: (StreamItem) -> Unit,
    settings: SettingsStore?,
    addonLogos: Map<String, String>,
    loadingMore: Boolean,
) {
    val palette = LocalPalette.current
    // The picker's tab, quality and badge state comes from the browser state built here.
    val browserState = rememberStreamBrowserState(streams, settings, addonLogos)
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Choose a source", color = textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // For example, 12 streams while either flag is set show "12 found · still
                // looking", and "12 found" once both clear.
                Text(
                    if (loading || loadingMore) "${streams.size} found · still looking" else "${streams.size} found",
                    color = textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "Close", tint = textPrimary) }
        }
        // Returns early, so no tabs, pills or list are drawn while nothing has arrived.
        if (streams.isEmpty()) {
            // The loading flags are merged here, so an error shows only after both loading flags
            // are false.
            PickerEmptyState(loading = loading || loadingMore, error = error, onRetry = onRetry)
            return@Column
        }
        AddonTabs(browserState, modifier = Modifier.padding(top = 6.dp), compact = true)
        QualityPills(browserState, modifier = Modifier.padding(vertical = 8.dp), compact = true)
        // The bar stays under the filters while more sources arrive, even after some are listed.
        if (loading || loadingMore) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = palette.accent)
        }
        // The list gets the filtered streams, so a tab or pill with no matches shows an empty
        // list, not the empty state.
        StreamList(
            streams = browserState.filtered,
            onPick = onPick,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            onDownload = onDownload,
            compact = true,
            showSizeBadge = browserState.showSizeBadges,
            sizeBadgeTop = browserState.sizeBadgeTop,
            capsuleConfig = browserState.capsuleConfig,
        )
    }
}

/** Loading dots while sources are still being looked for; otherwise the error (or "none found") and a retry. */
@Composable
private fun PickerEmptyState(loading: Boolean, error: String?, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Loading wins over an error, so a stale error stays hidden while a retry is in progress.
        if (loading) {
            OrbitDots(Modifier.size(34.dp))
            Text("Finding sources…", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        } else {
            // A null error falls back to the generic "none found" text.
            Text(error ?: "No sources found for this title.", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onRetry) { Text("Try again") }
        }
    }
}

/**
 * The full-page source list ("All sources"): the title banner, the addon tabs (a focusable chip row
 * on TV) with the quality pills, then every filtered stream. Back closes it.
 */
@Composable
internal fun FullPageSourcePicker(
    detail: MetaDetail,
    streams: List<StreamItem>,
    loading: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onPick: (StreamItem) -> Unit,
    onDownload: (StreamItem) -> Unit,
    isTv: Boolean,
    settings: SettingsStore?,
    addonLogos: Map<String, String>,
    loadingMore: Boolean,
) {
    val palette = LocalPalette.current
    val browserState = rememberStreamBrowserState(streams, settings, addonLogos)
    // The requester goes to the chip row content and is asked for focus once the tabs item is
    // composed.
    val firstTabFocus = remember { FocusRequester() }
    // The handler is always enabled while this page is composed, so Back closes the page and not
    // the screen below.
    BackHandler(onBack = onDismiss)
    Box(
        Modifier
            .fillMaxSize()
            .background(palette.background)
            // Taps on the page must not fall through to the detail list underneath.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
    ) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
            // The banner also receives the raw streams, not the filtered ones.
            item(key = "picker_banner") { PickerBannerItem(detail, palette, streams)(this) }
            if (isTv) {
                item(key = "picker_tabs") {
                    // Bundles the tabs, the current selection, the filtered list and the select
                    // callback for the chip row.
                    val tabState = PickerTabState(browserState.tabs, browserState.selectedTab, browserState.filtered, browserState.onSelectTab)
                    val tabContent = PickerTabItemContent(browserState.tabs, tabState, firstTabFocus, palette, settings)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Chips are keyed by tab key, so tab keys must be distinct.
                        items(count = browserState.tabs.size, key = { browserState.tabs[it].key }) { index -> tabContent(this, index) }
                    }
                    QualityPills(browserState, modifier = Modifier.padding(top = 8.dp, bottom = 12.dp))
                    // This runs once each time the item enters composition. requestFocus throws
                    // when no focus node is attached yet, and runCatching drops that case.
                    LaunchedEffect(Unit) { runCatching { firstTabFocus.requestFocus() } }
                }
            } else {
                // Off TV, one item holds the addon tabs, the pills and the loading hints.
                item(key = "picker_addons") { PickerAddonsItem(browserState, loading, loadingMore, streams, palette)(this) }
            }
            // This tests the raw streams, so sources hidden by a filter do not bring up the empty
            // state.
            if (streams.isEmpty()) {
                item(key = "picker_empty") { PickerEmptyState(loading = loading || loadingMore, error = error, onRetry = onRetry) }
            } else {
                // Adds one lazy item per filtered stream straight into this column, not into a
                // nested list.
                streamListItems(
                    streams = browserState.filtered,
                    onPick = onPick,
                    onDownload = onDownload,
                    showSizeBadge = browserState.showSizeBadges,
                    sizeBadgeTop = browserState.sizeBadgeTop,
                    capsuleConfig = browserState.capsuleConfig,
                )
                item(key = "picker_end") { Spacer(Modifier.height(16.dp)) }
            }
        }
        // Drawn after the LazyColumn inside the Box, so it stays on top of the list.
        // statusBarsPadding keeps it clear of the status bar.
        GlassIconButton(
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            onClick = onDismiss,
            modifier = Modifier.statusBarsPadding().padding(12.dp),
        )
    }
}
