/*
 * Draws a vertical strip of navigation tabs from the fixed tvTabs list inside a rounded
 * translucent surface, centred on the left edge. TvBottomBar gets the current destination and a
 * route callback, and passes each tab to BottomBarItem with its selected flag and click handler.
 * BottomBarItem only draws the item and reports clicks; navigation stays with the caller's
 * onNavigate. The caller's barFocus requester is attached to the first tab only, so focus can be
 * moved into the bar from outside.
 */
package com.zenmelix.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy

import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textSecondary

/** TV tab destinations, in display order. */
val tvTabs = listOf(
    TvTab("home", "Home", Icons.Filled.Home),
    TvTab("live", "Live", Icons.Filled.LiveTv),
    TvTab("search", "Search", Icons.Filled.Search),
    TvTab("settings", "Settings", Icons.Filled.Settings),
)

/**
 * Vertical floating navigation bar: a frosted rounded "island" with pill items
 * (Home, Live, Search, Settings) docked down the left edge of the TV screen.
 */
@Composable
fun TvBottomBar(
    currentDestination: NavDestination?,
    onNavigate: (String) -> Unit,
    barFocus: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current

    // fillMaxHeight with CenterStart centres the shorter island vertically while pinning it to the
    // start edge.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .padding(start = 12.dp, end = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The "island": a tall rounded, frosted surface.
        Surface(
            shape = RoundedCornerShape(32.dp),
            color = palette.panel.copy(alpha = 0.55f),
            border = BorderStroke(1.dp, glassBorder),
            shadowElevation = 10.dp,
        ) {
            // spacedBy puts a 4.dp gap only between items, so four tabs give three gaps inside the
            // 14.dp vertical padding.
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // hierarchy walks from the destination up through its parent graphs, so a tab is
                // also selected when a screen nested in a graph whose route matches it is showing.
                // A null destination makes the chain yield null, and null == true is false, so no
                // tab is highlighted.
                tvTabs.forEachIndexed { index, tab ->
                    val selected = currentDestination?.hierarchy
                        ?.any { it.route == tab.route } == true
                    // The tab at index 0 ("home") holds barFocus; a requestFocus call on it only
                    // works once this item is composed.
                    BottomBarItem(
                        tab = tab,
                        selected = selected,
                        onClick = { onNavigate(tab.route) },
                        // The first tab receives the bar's focus requester.
                        modifier = if (index == 0) Modifier.focusRequester(barFocus) else Modifier,
                    )
                }
            }
        }
    }
}

/** One item with icon and label — pill when selected. */
@Composable
private fun BottomBarItem(
    tab: TvTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // The value 50 is a percentage of the smaller side, so both ends become full semicircles,
    // giving the pill shape.
    val shape = RoundedCornerShape(50)
    // clip comes first so the tinted background and the click ripple stay inside the pill. padding
    // comes last so the coloured and clickable area includes the 18.dp by 10.dp inset around the
    // icon and label.
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (selected) palette.accent.copy(alpha = 0.22f) else Color.Transparent)
            .tvFocusRing(shape = shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon and label share the accent colour when selected and fall back to textSecondary
        // otherwise.
        Icon(
            imageVector = tab.icon,
            contentDescription = tab.label,
            modifier = Modifier.size(26.dp),
            tint = if (selected) palette.accent else textSecondary,
        )
        Spacer(Modifier.height(3.dp))
        // maxLines = 1 keeps the item height the same for every tab, so the column's size does not
        // change with label length.
        Text(
            text = tab.label,
            style = MaterialTheme.typography.labelSmall,
            color = if (selected) palette.accent else textSecondary.copy(alpha = 0.85f),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}
