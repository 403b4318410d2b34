package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamItem

/** Bundles the stream browser's tab, filter and quality state together with its callbacks. */
class StreamBrowserState(
    val tabs: List<StreamTab>,
    val selectedTab: String,
    val filtered: List<StreamItem>,
    val onSelectTab: (String) -> Unit,
    val qualities: List<String>,
    val selectedQuality: String?,
    val onSelectQuality: (String) -> Unit,
    val showAddonLogos: Boolean = true,
    val showSizeBadges: Boolean = true,
    val sizeBadgeTop: Boolean = false,
    val capsuleConfig: StreamCapsuleConfig = StreamCapsuleConfig(),
)
