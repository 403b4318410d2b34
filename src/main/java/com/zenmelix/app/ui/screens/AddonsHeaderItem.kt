/*
 * Renders the top of the addons screen from state that the caller owns. Three MutableState holders
 * are read and written through delegated properties, so any change made here recomposes whatever
 * else observes them. The title row swaps its leading button and label depending on selection
 * mode. The pill row derives its counts from the visible addon list plus an enabled count passed
 * in. The add action calls vm.reset() before raising the import dialog flag.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary

/**
 * Header of the addons list: a title row with back/cancel and add/select actions,
 * followed by summary pills for enabled, installed and starred addons.
 */
@Composable
internal fun AddonsHeaderItem(
    selectionModeState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<String>>,
    showImportDialogState: MutableState<Boolean>,
    visibleAddons: List<InstalledAddon>,
    visibleEnabledCount: Int,
    vm: AddonsViewModel,
    onBack: () -> Unit
) {
    // Because these are delegated properties, assignments below write straight into the caller's
    // state holders rather than into local copies.
    var selectionMode by selectionModeState
    var selectedIds by selectedIdsState
    var showImportDialog by showImportDialogState
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (selectionMode) {
                // Leaving selection mode also empties selectedIds, so entering it again later
                // starts with nothing selected.
                IconButton(onClick = { selectionMode = false; selectedIds = emptySet() }, modifier = Modifier.size(40.dp)) {
                    androidx.compose.material3.Icon(Icons.Default.Close, contentDescription = "Cancel selection", tint = LocalPalette.current.accent, modifier = Modifier.size(24.dp))
                }
            } else {
                // Outside selection mode, the same Close icon acts as a back button and hands
                // control to onBack.
                IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) {
                    androidx.compose.material3.Icon(Icons.Default.Close, contentDescription = "Back", tint = TextPrimary, modifier = Modifier.size(24.dp))
                }
            }
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
            // The label reads, for example, "3 selected" when three ids are chosen. The weight(1f)
            // modifier lets the title take the leftover width, which pushes the trailing buttons
            // to the row's end.
            Text(
                if (selectionMode) "${selectedIds.size} selected"
                else "Addons",
                fontWeight = FontWeight.Bold,
                color = TextPrimary,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f)
            )
            if (!selectionMode) {
                // vm.reset() runs before the dialog flag is set, so the dialog appears only after
                // the view model has been reset.
                IconButton(
                    onClick = { vm.reset(); showImportDialog = true },
                    modifier = Modifier.size(40.dp)
                ) {
                    androidx.compose.material3.Icon(
                        Icons.Default.Add,
                        contentDescription = "Add addon",
                        tint = LocalPalette.current.accent, modifier = Modifier.size(26.dp)
                    )
                }
                // Selection cannot start on an empty list. The icon tint drops to 30% alpha to
                // match the disabled button.
                IconButton(
                    onClick = { selectionMode = true },
                    enabled = visibleAddons.isNotEmpty(),
                    modifier = Modifier.size(40.dp)
                ) {
                    androidx.compose.material3.Icon(Icons.Default.CheckCircle, contentDescription = "Select", tint = if(visibleAddons.isNotEmpty()) TextSecondary else TextSecondary.copy(alpha=0.3f), modifier = Modifier.size(24.dp))
                }
            }
        }
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The enabled total is supplied by the caller, unlike the installed and starred
            // totals, which are computed here from visibleAddons.
            StatPill("$visibleEnabledCount enabled", LocalPalette.current.accent)
            StatPill("${visibleAddons.size} installed", TextSecondary)
            // This count is recomputed on every recomposition. For example, five visible addons
            // with two starred give "2 starred", while zero starred hides the pill entirely.
            val starredCount = visibleAddons.count { it.starred }
            if (starredCount > 0) {
                StatPill("$starredCount starred", Color(0xFFFBBF24))
            }
        }
    }
}
