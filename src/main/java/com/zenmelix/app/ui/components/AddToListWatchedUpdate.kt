package com.zenmelix.app.ui.components

import android.content.Context
import android.widget.Toast
import com.zenmelix.app.data.StreamRepository

/**
 * Sets or clears the watched mark, first locally and then through the
 * tracking writes, and reports the first failed outcome or a summary in a
 * toast.
 */
internal suspend fun updateWatchedMark(
    repository: StreamRepository,
    metaId: String,
    target: Boolean,
    tracking: TrackingUiState,
    type: String,
    name: String,
    year: Int?,
    context: Context,
) {
    // Local cache first.
    repository.setLocalWatched(metaId, 0, 0, target)
    // This runs after the local write, so the local mark stays even when remote writes fail.
    val results = tracking.writes.markWatched(
        type,
        metaId,
        name,
        year,
        emptyList(),
        target,
    )
    tracking.busy = false
    // A failure's message wins. Otherwise the wording depends on whether any service returned a
    // result.
    val msg = results.firstOrNull { !it.ok }?.message
        ?: if (results.isNotEmpty()) {
            if (target) "Marked watched here and on your services." else "Removed the watched mark everywhere."
        } else {
            if (target) "Marked watched." else "Watched mark removed."
        }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
