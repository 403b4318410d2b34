/*
 * Loads previews for one section's services, stores them in acc under label, and then republishes
 * every loaded section.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository

internal suspend fun loadSectionsPreviews(
    entries: List<Pair<String, SvcEntry>>,
    acc: MutableMap<String, List<MetaPreview>>,
    label: String,
    apply: (List<Pair<String, List<MetaPreview>>>) -> Unit,
    grouped: List<Pair<String, List<Pair<String, SvcEntry>>>>,
    repository: StreamRepository,
) {
    loadPreviews(repository = repository, services = entries) { list ->
        acc[label] = list
        // Keeps the order of grouped and skips sections not yet in acc: with grouped A,B,C and
        // only C loaded, apply gets just C.
        apply(grouped.mapNotNull { (l, _) -> acc[l]?.let { l to it } })
    }
}
