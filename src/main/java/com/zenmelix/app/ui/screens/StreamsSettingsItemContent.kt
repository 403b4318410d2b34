/*
 * Shows one stream quality entry of a lazy list as a padded full-width card, passing its position,
 * value, settings store and shared order state to QualityRow.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.components.GlassCard

// Row content for one entry of the stream quality list
@Composable
fun LazyItemScope.StreamsSettingsItemContent(
    items: List<String>,
    settings: SettingsStore,
    qualityOrderDelegate: MutableState<List<String>>,
    index: Int
) {
    // Index must lie within items' bounds, or this lookup throws IndexOutOfBoundsException.
    val quality = items[index]

    // Vertical padding of 4 dp separates neighbouring cards.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
    ) { QualityRow(index, quality, settings, qualityOrderDelegate) }
}
