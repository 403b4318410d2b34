/*
 * Builds the Simkl watch-status sections from tracked entries and passes them to loadSections,
 * whose callback publishes the result into simklSections.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.TrackingWrites
import com.zenmelix.app.data.simkl.SimklApi

/**
 * Loads the Simkl watch-state sections: entries grouped by status in [SimklApi.Statuses.ALL]
 * order, at most 20 per section, with empty statuses skipped.
 */
internal class SimklSectionsLoader(
    private val writes: TrackingWrites,
    private val simklSections: MutableState<List<Pair<String, List<MetaPreview>>>>,
    private val repository: StreamRepository,
) {
    suspend fun load() {
        // If the fetch throws or yields null, the method returns early and simklSections keeps its
        // previous value.
        val all = runCatching { writes.simklAllWithStatus() }.getOrNull() ?: return
        val grouped = all.groupBy { it.status }
        val sections = buildList {
            // Looping over ALL instead of the grouped keys fixes the section order and drops any
            // status not listed there.
            for (status in SimklApi.Statuses.ALL) {
                val entries = grouped[status].orEmpty()
                if (entries.isEmpty()) continue
                add(status to entries.take(20).map { it.type to SvcEntry(it.key, it.title, it.poster) })
            }
        }
        loadSections(repository, sections) { simklSections.value = it }
    }
}
