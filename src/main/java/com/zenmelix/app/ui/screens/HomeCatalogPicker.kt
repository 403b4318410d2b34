/*
 * Shows a modal bottom sheet where the user picks which installed addon supplies Home metadata and
 * which of that addon's catalogs appear on Home. On first composition a LaunchedEffect loads the
 * addon choices and the saved provider, then builds a tick map from settings keyed
 * "addonId|type|id", while a loading row shows in the meantime. Every provider tap, catalog tap or
 * Reset writes straight to repository.settings, updates local state so the list recomposes, and
 * sets a changed flag. On dismissal that flag decides whether HomeCatalogSignal is asked to reload
 * Home. GroupHeader draws the section titles and the optional Reset action.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.ListRow
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.theme.textTertiary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeCatalogPickerSheet(
    repository: StreamRepository,
    onDismiss: () -> Unit,
) {
    // All writes go to this settings object at tap time, so closing the sheet has no separate save
    // step.
    val settings = repository.settings

    // Every installed addon that exposes catalogs, plus the tick state per catalog
    // keyed as "addonId|type|id".
    var choices by remember { mutableStateOf<List<StreamRepository.HomeCatalogChoice>>(emptyList()) }
    // Both "still fetching" and "fetched but nothing found" leave choices empty, so this flag is
    // what picks the loading message over the empty message.
    var loaded by remember { mutableStateOf(false) }
    var providerId by remember { mutableStateOf<String?>(null) }  // null until resolved
    var ticks by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // Set by any provider, tick or reset tap, even if the value ends up where it started; it only
    // gates the reload request on dismiss.
    var changed by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once while the sheet stays in composition; each new sheet instance
    // starts with fresh remembered state and loads again.
    LaunchedEffect(Unit) {
        // A throwing repository call becomes an empty list, which shows the empty message.
        choices = runCatching { repository.homeCatalogChoices() }.getOrDefault(emptyList())
        val metaProviderId = runCatching { repository.homeMetaProviderId() }.getOrNull()
        // With no saved provider, or a failed lookup, the first addon is highlighted but nothing
        // is written to settings until a row is tapped; e.g. saved null with choices [A, B] shows
        // A as selected.
        providerId = metaProviderId ?: choices.firstOrNull()?.addonId
        // Ticks are built for every addon, not just the selected one, so switching provider shows
        // the right ticks without another load; duplicate keys collapse, with toMap keeping the
        // last entry.
        ticks = choices.flatMap { choice ->
            choice.catalogs.map { catalog ->
                "${choice.addonId}|${catalog.type}|${catalog.id}" to settings.isCatalogOnHome(
                    choice.addonId,
                    catalog.id,
                    choice.addonShowOnHome,
                    catalog.type,
                )
            }
        }.toMap()
        loaded = true
    }

    // Null when providerId matches no addon in choices, in which case only the provider rows are
    // listed.
    val selected = choices.firstOrNull { it.addonId == providerId }
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The reload signal is sent before onDismiss runs, and only if something was tapped.
    ModalBottomSheet(
        onDismissRequest = {
            if (changed) HomeCatalogSignal.requestReload()
            onDismiss()
        },
        sheetState = sheetState,
    ) {
        // Fixed header above the list.
        Column(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 0.dp)) {
                Text("Home catalogs", color = textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(2.dp))
                Text(
                    "Pick the addon that fills your Home screen, then tick its catalogs.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(8.dp))
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 32.dp),
            ) {
            // The loading and empty rows are mutually exclusive; the provider and catalog sections
            // below only render once loaded is true and choices is non-empty.
            if (!loaded) {
                item(key = "loading") {
                    Text(
                        "Loading catalogs…",
                        color = textTertiary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            } else if (choices.isEmpty()) {
                item(key = "empty") {
                    Text(
                        "No addons with catalogs are installed. Add one in Settings → Add-ons.",
                        color = textTertiary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }

            if (loaded && choices.isNotEmpty()) {
                item(key = "provider_header") {
                    GroupHeader("Home provider")
                }
                // Tapping a provider saves it at once; the catalog group below switches because
                // selected is derived from providerId on the next recomposition.
                items(choices.size, key = { "provider_${choices[it].addonId}" }) { idx ->
                    val c = choices[idx]
                    ListRow(
                        title = c.addonName,
                        supporting = null,
                        supportsSupported = true,
                        selected = c.addonId == providerId,
                        onClick = {
                            providerId = c.addonId
                            settings.setHomeMetaProviderId(c.addonId)
                            changed = true
                        },
                    )
                }
            }

            val current = selected
            if (current != null) {
                // Keys missing from ticks count as unticked; e.g. three catalogs with two true
                // entries give a header of "2/3".
                val ticked = current.catalogs.count { ticks["${current.addonId}|${it.type}|${it.id}"] == true }
                val total = current.catalogs.size
                item(key = "group_${current.addonId}") {
                    GroupHeader("${current.addonName}  ·  $ticked/$total", onReset = {
                        current.catalogs.forEach {
                            // Reset passes null, not false, to the setting, and the on-screen tick
                            // is read back from settings so it shows the default.
                            settings.setCatalogOnHome(current.addonId, it.id, current.addonShowOnHome, it.type, null)
                            // Each iteration builds a new map from the previous one, so after the
                            // loop every catalog of this addon carries its default value.
                            ticks = ticks + ("${current.addonId}|${it.type}|${it.id}" to settings.isCatalogOnHome(
                                current.addonId,
                                it.id,
                                current.addonShowOnHome,
                                it.type,
                            ))
                        }
                        changed = true
                    })
                }
                // Items use the same "addonId|type|id" key as the tick map, so each row keeps its
                // identity when ticks change.
                items(current.catalogs.size, key = { "${current.addonId}|${current.catalogs[it].type}|${current.catalogs[it].id}" }) { idx ->
                    val catalog = current.catalogs[idx]
                    val key = "${current.addonId}|${catalog.type}|${catalog.id}"
                    // An absent entry reads as unticked rather than falling back to the settings
                    // default.
                    val isChecked = ticks[key] == true
                    // The click flips the value captured at composition and stores an explicit
                    // true or false, which unlike Reset's null overrides the default.
                    ListRow(
                        title = catalog.name,
                        supporting = catalog.type.replaceFirstChar { it.uppercase() },
                        supportsSupported = true,
                        selected = isChecked,
                        onClick = {
                            val now = !isChecked
                            settings.setCatalogOnHome(current.addonId, catalog.id, current.addonShowOnHome, catalog.type, now)
                            ticks = ticks + (key to now)
                            changed = true
                        },
                    )
                }
            }
            }
        }
    }
}

/**
 * Uppercase accent group header with an optional trailing "Reset".
 */
@Composable
private fun GroupHeader(label: String, onReset: (() -> Unit)? = null) {
    // The label takes the remaining width through weight(1f), pushing Reset to the trailing edge.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 18.dp, bottom = 6.dp),
    ) {
        // Callers pass mixed case; uppercasing happens only here at draw time.
        Text(
            label.uppercase(),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.weight(1f),
        )
        // Reset appears only when a callback is given; the provider header passes none, the
        // catalog group header does.
        if (onReset != null) {
            Text(
                "Reset",
                color = textSecondary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable { onReset() }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
