/*
 * Renders one Home catalog row: a clickable section title above a horizontally scrolling strip of
 * poster cards. The private row composable reports user actions only through callbacks. Tapping
 * the title hands out the whole row. Tapping a poster hands out the row's addon id plus the item's
 * type and id. CatalogRowContent adapts it for callers that hold shared state. It turns the
 * long-press callback into a write to a MutableState holding an addon id and item pair, so whoever
 * owns that state sees the new add-to-list target.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.ui.components.PosterCard
import com.zenmelix.app.ui.components.SectionTitle
import com.zenmelix.app.ui.theme.LocalPalette

@Composable
private fun CatalogRowItem(
    row: CatalogRow,
    onOpenDetail: (String, String, String) -> Unit,
    onOpenCatalog: (CatalogRow) -> Unit,
    onAddToList: (String, MetaPreview) -> Unit,
) {
    Column(modifier = Modifier.background(LocalPalette.current.background)) {
        // Hide redundant addon name when catalog name already starts with it
        // e.g. "Cinemeta" addon + "Cinemeta - Movies" catalog → no subtitle
        val displaySubtitle = if (row.catalogName.startsWith(row.addonName, ignoreCase = true)) null else row.addonName

        SectionTitle(
            title = row.catalogName,
            subtitle = displaySubtitle,
            onClick = { onOpenCatalog(row) },
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            itemsIndexed(
                row.items,
                key = { idx, meta -> "${row.addonId}_${meta.id}_$idx" }
            ) { _, meta ->
                PosterCard(
                    item = meta,
                    onClick = { onOpenDetail(row.addonId, meta.type, meta.id) },
                    onLongClick = { onAddToList(row.addonId, meta) },
                    true,
                    true,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * One Home catalog row. A long-pressed poster becomes the add-to-list target, paired with the id
 * of the addon whose row it sits in.
 */
@Composable
internal fun CatalogRowContent(
    row: CatalogRow,
    onOpenCatalog: (CatalogRow) -> Unit,
    onOpenDetail: (String, String, String) -> Unit,
    addToListTarget: MutableState<Pair<String, MetaPreview>?>,
) {
    CatalogRowItem(
        row = row,
        onOpenDetail = onOpenDetail,
        onOpenCatalog = onOpenCatalog,
        onAddToList = { addonId, meta -> addToListTarget.value = addonId to meta },
    )
}
