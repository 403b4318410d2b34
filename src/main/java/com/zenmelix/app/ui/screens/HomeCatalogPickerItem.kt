/*
 * Renders one lazy-list row for a catalog in the picker, with the catalog's checked state looked
 * up in the shared ticks map. Tapping the row runs ToggleCatalogAction and toggling the checkbox
 * runs ToggleCatalogSwitchAction. Both get the same settings, addon choice, catalog, key and the
 * caller-owned ticks and changed states. Because composition reads ticks.value, replacing that map
 * recomposes the row.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CatalogRef
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary

/**
 * One row of the catalog picker list: a checkbox, the catalog name and its
 * upper-cased type.
 */
internal class HomeCatalogPickerItem(
    private val items: List<CatalogRef>,
    private val selected: StreamRepository.HomeCatalogChoice,
    private val settings: SettingsStore,
    private val ticks: MutableState<Map<String, Boolean>>,
    private val changed: MutableState<Boolean>,
) {

    /**
     * Called per list position; index must lie within items or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Tick state is keyed by addon, catalog type and catalog id.
        val key = "${selected.addonId}|${c.type}|${c.id}"
        // With addon "a", type "movie" and id "top" the key is "a|movie|top"; a key absent from
        // the map yields null, which counts as unchecked.
        val checked = ticks.value[key] == true
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // A fresh action is built on each click and given the checked value read at
                    // composition, not a new value.
                    ToggleCatalogAction(checked, settings, selected, c, key, ticks, changed)()
                }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Unlike the row click, this passes the requested new checked value from the checkbox.
            Checkbox(
                checked = checked,
                onCheckedChange = { ToggleCatalogSwitchAction(settings, selected, c, key, ticks, changed)(it) },
                colors = CheckboxDefaults.colors(
                    checkedColor = Color.White,
                    uncheckedColor = TextSecondary,
                    checkmarkColor = Color.Black,
                ),
            )
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the name all remaining width, pushing the type label to the row's
            // end.
            Text(
                c.name,
                Modifier.weight(1f),
                color = if (checked) TextPrimary else TextSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.width(8.dp))
            // Upper-casing is for display only; the key keeps the raw type.
            Text(
                c.type.uppercase(),
                color = TextSecondary,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
