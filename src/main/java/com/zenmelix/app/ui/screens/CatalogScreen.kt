/*
 * Shows one addon catalog as a poster grid under a header with a back button, or an empty state
 * when there is nothing to show. The catalog starts as the repository's pendingCatalog, and a
 * one-time effect may replace it with a re-derived copy when the requested identity differs from
 * it. Tapping a tile passes the catalog's addon id with the item's type and id to onOpenDetail.
 * Long-pressing a tile stores it as sheetTarget, which keeps AddToListSheet on screen until the
 * sheet's dismiss callback clears it.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.AddToListSheet
import com.zenmelix.app.ui.components.EmptyState
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.components.PosterCard
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/**
 * Catalog grid — renders one addon catalog. Long-press a tile to send the
 * item to a custom list.
 */
@Composable
fun CatalogScreen(
    repository: StreamRepository,
    listsRepository: CustomListsRepository,
    onBack: () -> Unit,
    onOpenDetail: (addonId: String, type: String, itemId: String) -> Unit,
    catalogAddonId: String? = null,
    catalogType: String? = null,
    catalogCatalogId: String? = null,
) {
    // Re-derive the catalog if the destination identity (or the persisted
    // one) no longer matches `pendingCatalog`.
    val catalogState = remember { mutableStateOf(repository.pendingCatalog) }
    // The catalog is read from state, so the screen recomposes when the effect below swaps in a
    // re-derived catalog.
    val catalog = catalogState.value
    // Keyed on Unit, this runs once when the screen enters composition; later changes to the
    // catalog parameters do not rerun it.
    LaunchedEffect(Unit) {
        // The navigation arguments are used only when all three are non-null. For example, an
        // addon id and type with a null catalog id fall through to the persisted identity.
        val identity =
            catalogAddonId?.let { a ->
                catalogType?.let { t ->
                    catalogCatalogId?.let { c ->
                        Triple(a, t, c)
                    }
                }
            } ?: repository.persistedPendingCatalogIdentity()?.let {
                Triple(it.addonId, it.type, it.catalogId)
            }
        // With no identity, whatever pendingCatalog held stays in place; if that is null, the
        // empty state is shown.
        if (identity == null) return@LaunchedEffect
        val current = catalogState.value
        val matches =
            current != null &&
                current.addonId == identity.first &&
                current.type == identity.second &&
                current.catalogId == identity.third
        // Skips re-deriving when the held catalog already has the same addon, type and catalog id.
        if (matches) return@LaunchedEffect
        val rederived =
            repository.rederivePendingCatalog(
                identity.first,
                identity.second,
                identity.third,
            )
        // A null result leaves the current value untouched, so a failed re-derive never clears a
        // catalog that is already displayed.
        if (rederived != null) catalogState.value = rederived
    }
    // Holds the long-pressed item; null means no sheet is shown.
    var sheetTarget by remember { mutableStateOf<MetaPreview?>(null) }

    GlowBackground {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary)
                }
                // weight(1f) gives the title column all the row width left after the back button.
                Column(Modifier.weight(1f)) {
                    Text(
                        catalog?.catalogName ?: "Catalog",
                        style = MaterialTheme.typography.titleLarge,
                        color = textPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                    if (catalog != null) {
                        Text(
                            catalog.addonName,
                            style = MaterialTheme.typography.bodySmall,
                            color = textSecondary,
                        )
                    }
                }
            }

            // A missing catalog and an empty one share this state, and its action leaves the
            // screen through onBack.
            if (catalog == null || catalog.items.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    EmptyState(
                        title = "Nothing here",
                        description = "This catalog came back empty.",
                        actionLabel = "Go back",
                        onAction = onBack,
                    )
                }
            } else {
                val items = catalog.items
                // Adaptive columns fit as many cells of at least 140dp as the width allows. For
                // example, 360dp minus 32dp of padding leaves 328dp, and (328+12)/(140+12) rounds
                // down to two columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 140.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The index is part of the key, so repeated ids in one catalog still get
                    // unique keys. For example, two tiles with id x become cat_x_0 and cat_x_3.
                    itemsIndexed(
                        items,
                        key = { i, meta -> "cat_${meta.id}_$i" },
                    ) { _, meta ->
                        PosterCard(
                            item = meta,
                            onClick = { onOpenDetail(catalog.addonId, meta.type, meta.id) },
                            onLongClick = { sheetTarget = meta },
                        )
                    }
                }
            }
        }

        // The sheet is drawn after the Column inside GlowBackground, so it is laid over the grid.
        // The year comes from releaseInfo: "2019–2021" keeps its digits "20192021", takes the
        // first four to get 2019, and text with no digits gives null.
        sheetTarget?.let { item ->
            AddToListSheet(
                listsRepository = listsRepository,
                addonId = catalog?.addonId ?: "",
                type = item.type,
                metaId = item.id,
                name = item.name,
                poster = item.poster,
                onDismiss = { sheetTarget = null },
                repository = repository,
                year =
                    item.releaseInfo
                        ?.filter { it.isDigit() }
                        ?.take(4)
                        ?.toIntOrNull(),
                rating = item.imdbRating,
            )
        }
    } // GlowBackground
}
