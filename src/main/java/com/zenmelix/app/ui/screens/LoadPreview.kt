package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository

// Resolves one service entry to a full preview and publishes a snapshot of
// all resolved previews; entries whose key can't be resolved are left as is.
internal suspend fun loadPreview(
    entry: SvcEntry,
    type: String,
    applyLock: Any,
    repository: StreamRepository,
    resolved: MutableList<MetaPreview?>,
    index: Int,
    apply: (List<MetaPreview?>) -> Unit
) {
    // Skipped entries keep whatever their slot already holds.
    if (!isResolvableServiceKey(entry.key)) return
    val meta = metaFor(repository, type, entry.key) ?: return
    // The lock serializes concurrent writers and apply; publishing a copy keeps later writes out
    // of lists already handed out.
    synchronized(applyLock) {
        resolved[index] = MetaPreview(
            id = entry.key, type = type, name = meta.name,
            poster = meta.poster ?: entry.poster,
            logo = meta.logo,
            imdbRating = meta.imdbRating
        )
        apply(resolved.toList())
    }
}
