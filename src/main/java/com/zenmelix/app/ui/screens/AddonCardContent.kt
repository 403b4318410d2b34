/*
 * Renders the inside of an installed-addon card within a box: a header row with an optional
 * selection checkbox, logo, name, version and enable switch, then a row of action buttons, an
 * optional refresh message, summary pills, the description and a line of types. The card keeps no
 * state of its own and sends each action to the caller through a callback. The delete button is
 * the exception: it sets the caller's shared showDeleteDialog state to true. The configure button
 * is also handled here, by launching a view intent for the addon's configure page. The addon's
 * resources and types fields go through parseAddonListField, and any exception there counts as an
 * empty list.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.getTextPrimary
import com.zenmelix.app.ui.theme.getTextSecondary

/**
 * Being a BoxScope extension lets the caller place this content inside the card's box. The caller
 * owns list order, selection, refresh progress and the delete dialog, and passes them in as flags,
 * callbacks and a shared MutableState.
 */
@Composable
internal fun BoxScope.AddonCardContent(
    addon: InstalledAddon,
    palette: AppPalette,
    selectionMode: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
    onToggle: (enabled: Boolean) -> Unit,
    canUp: Boolean,
    onUp: () -> Unit,
    canDown: Boolean,
    onDown: () -> Unit,
    onRefresh: () -> Unit,
    refreshing: Boolean,
    refreshNote: RefreshNote?,
    onStar: () -> Unit,
    showDeleteDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // onSelect ignores the checkbox's new value, so the caller must flip selection itself
            // and pass it back through selected.
            if (selectionMode) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onSelect() },
                    colors = CheckboxDefaults.colors(checkedColor = palette.accent)
                )
                Spacer(Modifier.width(8.dp))
            }
            AddonLogo(addon = addon, size = 48.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all leftover width, so the switch stays at the
            // row's end while long names wrap to two lines and then end in an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = addon.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = getTextPrimary(),
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (addon.version.isNotBlank()) {
                    Text(
                        text = "Version ${addon.version}",
                        style = MaterialTheme.typography.bodySmall,
                        color = getTextSecondary()
                    )
                }
            }
            // The switch shows addon.enabled and hands the requested value to onToggle, so it only
            // moves once the caller updates the addon.
            Switch(addon.enabled, onToggle, colors = settingsSwitchColors())
        }
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Move buttons are left out rather than disabled at the list ends, so SpaceEvenly
            // spreads the remaining buttons differently on the first and last cards.
            if (canUp) IconButton(onUp, modifier = Modifier.size(40.dp)) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Move up") }
            if (canDown) IconButton(onDown, modifier = Modifier.size(40.dp)) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Move down") }
            // Disabling the button while refreshing stops repeated onRefresh calls until the
            // caller clears the flag.
            IconButton(onRefresh, modifier = Modifier.size(40.dp), enabled = !refreshing) {
                AddonCardRefreshIcon(refreshing)
            }
            IconButton(onStar, modifier = Modifier.size(40.dp)) { AddonCardStarIcon(addon) }
            if (addon.configurable) {
                // The context is read during composition because the click lambda cannot read
                // composition locals.
                val context = LocalContext.current
                IconButton(onClick = { openConfigure(addon, context) }, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Filled.Settings, contentDescription = "Configure")
                }
            }
            // This only opens the dialog; the actual removal happens wherever showDeleteDialog is
            // observed.
            IconButton(onClick = { showDeleteDialog.value = true }, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Filled.Delete, contentDescription = "Remove")
            }
        }
        // Error notes use a fixed error color and other notes use the palette accent.
        if (refreshNote != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = refreshNote!!.message,
                style = MaterialTheme.typography.bodySmall,
                color = if (refreshNote!!.isError) Color(0xFFF87171) else palette.accent
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            MetaPill(if (addon.enabled) "Active" else "Disabled")
            // A malformed field yields an empty list and hides the pill instead of throwing during
            // composition; for example, one entry reads "1 resource" and three read "3 resources".
            val resourceSummary = runCatching { parseAddonListField(addon.resources) }.getOrDefault(emptyList())
            if (resourceSummary.isNotEmpty()) MetaPill("${resourceSummary.size} resource${if (resourceSummary.size == 1) "" else "s"}")
            // Each listed type is counted as three catalogs
            val catalogCount = runCatching { parseAddonListField(addon.types) }.getOrDefault(emptyList()).size * 3
            // For example, types parsing to two entries show "6 catalogs"; no entries or a failed
            // parse give 0 and hide the pill.
            if (catalogCount > 0) MetaPill("$catalogCount catalogs")
        }
        if (addon.description.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(addon.description, style = MaterialTheme.typography.bodySmall, color = getTextSecondary(), maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        // The types are parsed again here and joined with " / ", so entries a and b read "a / b";
        // a failed parse gives an empty string and hides the line.
        val typeLabel = runCatching { parseAddonListField(addon.types).joinToString(" / ") }.getOrDefault("")
        if (typeLabel.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(typeLabel, style = MaterialTheme.typography.bodySmall, color = getTextSecondary().copy(alpha = 0.7f))
        }
    }
}

// Opens the addon's configuration page; a failure to start the activity is ignored.
private fun openConfigure(addon: InstalledAddon, context: Context) {
    // All trailing slashes are removed, so the configure path is joined with exactly one
    // separator.
    val baseUrl = addon.baseUrl.trimEnd('/')
    runCatching {
        // Any failure to start the activity, such as no app handling the link, is swallowed and
        // the click has no visible effect.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$baseUrl/configure")))
    }
}
