/*
 * Draws a stats card for a lazy list item with three figures side by side: how many addons are
 * shown, how many of them are enabled, and an estimated catalog total. The enabled count comes
 * from the caller, while the catalog total is worked out here from each addon's types field. Thin
 * dividers separate the three columns inside a glass card.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.theme.glassBorder

class AddonsStatsItem(private val visibleAddons: List<InstalledAddon>, private val visibleEnabledCount: Int) {
    @Composable
    fun LazyItemScope.Content() {
                    // The total is kept across recompositions and recomputed only when
                    // visibleAddons changes. An empty list gives 0.
                    val totalCatalogs = remember(visibleAddons) {
                        visibleAddons.sumOf { addon ->
                            try {
                                // approximate: 3 catalogs per type slot
                                val types = parseAddonListField(addon.types)
                                // For example, two addons with 2 types each plus one whose parse
                                // throws give 6 + 6 + 3 = 15.
                                types.size * 3
                            } catch (_: Exception) {
                                // An addon whose types field fails to parse still counts as one
                                // slot's worth, so it adds 3 instead of dropping out of the total.
                                3
                            }
                        }
                    }
                    GlassCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            StatColumn(visibleAddons.size.toString(), "Addons")
                            // Each 1dp by 48dp box is a divider between two stat columns.
                            Box(modifier = Modifier.width(1.dp).height(48.dp).background(glassBorder))
                            StatColumn(visibleEnabledCount.toString(), "Active")
                            Box(modifier = Modifier.width(1.dp).height(48.dp).background(glassBorder))
                            StatColumn(totalCatalogs.toString(), "Catalogs")
                        }
                    }
    }
}
