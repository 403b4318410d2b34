/*
 * Renders the header row for one addon in the Home catalog list, with the addon's name, a count of
 * how many of its catalogs appear on Home, and buttons to turn all of them on or off. Each button
 * first writes the new state to SettingsStore, then merges the same value into the shared ticks
 * map and raises the changed flag. The row does not compute onCount and total. It only shows what
 * the caller passes in.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.R
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.theme.getTextPrimary
import com.zenmelix.app.ui.theme.getTextSecondary

/**
 * ticks maps "addonId|type|id" keys to each catalog's on-Home state and is shared with the
 * per-catalog toggles. changed is only ever set to true here.
 */
private class HomeCatalogRowItem(
    private val settings: SettingsStore,
    private val selected: StreamRepository.HomeCatalogChoice,
    private val onCount: Int,
    private val total: Int,
    private val ticks: MutableState<Map<String, Boolean>>,
    private val changed: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 16.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the text column take the leftover width, which keeps both
                    // buttons at the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            selected.addonName,
                            color = getTextPrimary(),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // Shows the passed values as they are, for example onCount 3 and total 5
                        // give "3 of 5 catalogs on Home".
                        Text(
                            "$onCount of $total catalogs on Home",
                            color = getTextSecondary(),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Map plus map overwrites only this addon's keys. For example, {"a|movie|top"
                    // to false} with catalogs (movie, top) and (series, pop) becomes both true,
                    // and other addons' keys stay untouched.
                    TextButton(onClick = {
                        settings.setAllCatalogsOnHomeTyped(selected.addonId, selected.catalogs.map { it.type to it.id }, true)
                        // Tick keys have the form "addonId|type|id"
                        ticks.value = ticks.value + selected.catalogs.associate { "${selected.addonId}|${it.type}|${it.id}" to true }
                        changed.value = true
                    }) { Text(stringResource(R.string.home_catalog_enable_all)) }
                    // With an empty catalogs list the settings call gets an empty list and ticks
                    // is unchanged, but changed is still set to true.
                    TextButton(onClick = {
                        settings.setAllCatalogsOnHomeTyped(selected.addonId, selected.catalogs.map { it.type to it.id }, false)
                        ticks.value = ticks.value + selected.catalogs.associate { "${selected.addonId}|${it.type}|${it.id}" to false }
                        changed.value = true
                    }) { Text(stringResource(R.string.home_catalog_disable_all)) }
                }
    }
}
