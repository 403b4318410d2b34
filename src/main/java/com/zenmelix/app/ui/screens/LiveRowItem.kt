/*
 * Renders one catalog row of live channels as a titled horizontal list followed by a small gap.
 * Each preview becomes a ChannelCard that gets the row plus the same scope, view model and mutable
 * state holders, so the resolving key, job, generation, error and favourite version live with the
 * caller and are shared by every card in the row.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.ui.components.SectionTitle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Declared on LazyItemScope so a parent lazy list can emit the whole row as one of its items.
 */
@Composable
fun LazyItemScope.LiveRowItem(
    row: CatalogRow,
    repository: StreamRepository,
    vm: LiveViewModel,
    onPlay: (PlaybackRequest) -> Unit,
    scope: CoroutineScope,
    flatList: List<TvChannelRef>,
    resolvingKey: MutableState<String?>,
    favVersion: MutableIntState,
    resolvingJob: MutableState<Job?>,
    resolveGeneration: MutableIntState,
    resolveError: MutableState<String?>,
) {
    SectionTitle(row.catalogName, row.addonName)
    // The 16dp horizontal content padding insets the first and last cards while letting scrolled
    // cards reach the screen edges.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The index keeps keys unique when the same item appears more than once in a row.
        itemsIndexed(
            row.items,
            key = { i, meta -> "live_" + row.addonId + "_" + meta.id + "_" + i },
        ) { _, preview ->
            ChannelCard(
                repository,
                vm,
                onPlay,
                scope,
                flatList,
                resolvingKey,
                favVersion,
                resolvingJob,
                resolveGeneration,
                resolveError,
                row,
                preview,
            )
        }
    }
    // The 8dp spacer separates this row from whatever the parent list shows next.
    Spacer(Modifier.height(8.dp))
}
