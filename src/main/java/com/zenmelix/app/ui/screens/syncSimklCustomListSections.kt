/*
 * Refreshes the Simkl custom-list sections by fetching the lists, loading their groups in
 * parallel, then handing those groups to loadSections, whose output replaces the state value.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.TrackingWrites
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.syncSimklCustomListSections(
    writes: TrackingWrites,
    sectionsState: MutableState<List<Pair<String, List<MetaPreview>>>>,
    repository: StreamRepository,
) {
    // If fetching the lists fails, the function returns early and leaves the sections unchanged.
    val lists = runCatching { writes.simklCustomLists() }.getOrNull() ?: return
    val groups = loadSimklListGroups(lists, writes)
    // With no usable groups, the current sections are kept rather than cleared.
    if (groups.isEmpty()) return
    loadSections(repository, groups) { loaded ->
        sectionsState.value = loaded
    }
}
