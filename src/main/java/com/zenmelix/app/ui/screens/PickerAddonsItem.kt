/*
 * Renders the add-on header block of one lazy list item: a section label, the add-on tabs and
 * quality pills, a heading row with the chosen quality and a result count, and a progress bar
 * while loading. The class keeps its inputs as constructor fields and is called like a function
 * with a LazyItemScope. The same browserState goes to AddonTabs, QualityPills and the heading row.
 * Because invoke reads browserState when it composes, the heading and the count match whatever
 * state those components hold.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.ui.components.AddonTabs
import com.zenmelix.app.ui.components.QualityPills
import com.zenmelix.app.ui.components.StreamBrowserState
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

internal class PickerAddonsItem(
    private val browserState: StreamBrowserState,
    private val loading: Boolean,
    private val loadingMore: Boolean,
    private val streams: List<StreamItem>,
    private val palette: AppPalette,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        Text(
            "Add-ons",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = textSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
        AddonTabs(browserState, allowScroll = true)
        QualityPills(browserState, modifier = Modifier.padding(top = 8.dp, bottom = 12.dp), allowScroll = true)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The heading falls back to "Available streams" when no quality is selected. For
            // example, a selected quality of "1080p" gives "1080p streams".
            Text(
                text = browserState.selectedQuality?.let { "$it streams" } ?: "Available streams",
                modifier = Modifier.weight(1f),
                color = textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            // The count comes from browserState.filtered, not from the streams field, so it can
            // differ from streams.size.
            Text(
                "${browserState.filtered.size} results",
                color = textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The bar shows only when at least one stream is already listed. While the first page
        // loads with an empty list, this item shows no loading indicator.
        if ((loading || loadingMore) && streams.isNotEmpty()) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                color = palette.accent,
            )
        }
    }
}
