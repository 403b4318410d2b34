/*
 * Sends the Trakt watchlist add or remove and sets tracking.traktInWatchlist only when the
 * returned outcome is ok.
 */
package com.zenmelix.app.ui.components

import com.zenmelix.app.data.TrackingWrites

internal suspend fun traktWatchlistWrite(
    tracking: TrackingUiState,
    metaType: String,
    metaId: String,
    metaName: String,
    add: Boolean,
): TrackingWrites.Outcome {
    val outcome = tracking.writes.traktToggleWatchlist(metaType, metaId, metaName, add)
    if (outcome.ok) tracking.traktInWatchlist = add
    return outcome
}
