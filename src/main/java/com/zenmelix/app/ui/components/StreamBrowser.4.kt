package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/** Tab and quality state for a stream list, ready to render. */
@Composable
fun rememberStreamBrowserState(
    streams: List<StreamItem>,
    store: SettingsStore? = null,
    addonLogos: Map<String, String> = emptyMap(),
): StreamBrowserState {
    // Re-sorts only when the streams or the quality order change. Other store settings do not
    // trigger it. Without a store, streams are shown as given.
    val orderedStreams = remember(streams, store?.qualityOrder) {
        val current = store ?: return@remember streams
        applyStreamPreferences(streams, current)
    }
    var selectedTab by rememberSaveable { mutableStateOf("__all__") }
    var selectedQuality by rememberSaveable { mutableStateOf<String?>(null) }

    val tabs = remember(orderedStreams, addonLogos) {
        val groups = LinkedHashMap<String, MutableList<StreamItem>>()
        // LinkedHashMap keeps addons in first-appearance order. The stable descending sort below
        // then only reorders by count. For example, A(2), B(5), C(2) gives All(9), B, A, C.
        orderedStreams.forEach { stream -> groups.getOrPut(stream.addonKey()) { mutableListOf() }.add(stream) }
        val allTab = StreamTab(key = "__all__", label = "All", count = orderedStreams.size)
        val addonTabs = groups.entries
            .sortedByDescending { it.value.size }
            .map { (key, list) -> StreamTab(key = key, label = key, count = list.size, logoUrl = addonLogos[key]) }
        buildList { add(allTab); addAll(addonTabs) }
    }
    // Options come from the raw streams, so an addon tab can list a quality it has no streams for.
    val qualityOptions = remember(streams) { availableStreamQualities(streams) }

    // A restored tab key may name an addon that is no longer in the list. Falling back to
    // "__all__" here, without clearing selectedTab, means the old tab comes back if that addon
    // reappears.
    val activeTab = if (tabs.any { it.key == selectedTab }) selectedTab else "__all__"
    // A saved quality that the current streams do not offer becomes null, which means no quality
    // filter. The saved value is kept.
    val activeQuality = normalizeStreamQuality(selectedQuality)?.takeIf { it in qualityOptions }
    val visible = remember(orderedStreams, activeTab, activeQuality) {
        val tabScoped = if (activeTab == "__all__") orderedStreams
            else orderedStreams.filter { it.addonKey() == activeTab }
        filterStreamsByQuality(tabScoped, activeQuality)
    }
    // Without a store, logos and size badges are shown and badges sit at the bottom.
    val showAddonLogos = store?.streamAddonLogos ?: true
    val sizeBadges = store?.streamSizeBadges ?: true
    val badgeTop = store?.streamBadgeTop ?: false
    val capsuleConfig = store?.streamCapsuleConfig() ?: StreamCapsuleConfig()

    // Remembered so callers see the same state object and the same lambdas until an input changes.
    return remember(tabs, activeTab, visible, qualityOptions, activeQuality, showAddonLogos, sizeBadges, badgeTop, capsuleConfig) {
        StreamBrowserState(
            tabs = tabs,
            activeTab = activeTab,
            visibleStreams = visible,
            selectTab = { selectedTab = it },
            qualityOptions = qualityOptions,
            selectedQuality = activeQuality,
            onQualityChange = { selectedQuality = normalizeStreamQuality(it) },
            showAddonLogos = showAddonLogos,
            showFileSizeBadges = sizeBadges,
            badgesAtTop = badgeTop,
            capsuleConfig = capsuleConfig,
        )
    }
}

/** Liquid-glass pill: tappable (reloads sources) + spinner + count; shows "loading" state. */
@Composable
fun StreamCountCapsule(
    count: Int,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.07f))
            .border(1.dp, glassBorder, RoundedCornerShape(50))
            .clickable(onClick = { onRefresh() })
            .tvFocusRing(RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        if (isLoading) OrbitDots(Modifier.size(16.dp))
        Text(
            text = if (isLoading) "$count streams · loading" else "$count streams",
            style = MaterialTheme.typography.labelMedium,
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // The capsule stays clickable while loading. Only the icon is dimmed.
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "Reload sources",
            tint = if (isLoading) textSecondary else palette.accent,
            modifier = Modifier.size(15.dp),
        )
    }
}
