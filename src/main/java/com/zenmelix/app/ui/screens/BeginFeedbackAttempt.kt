/*
 * Starts a feedback attempt for the current playback request, passing an identity for on-demand,
 * non-trailer playback and null for live streams or trailers.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.PlaybackRequest

internal suspend fun beginFeedbackAttempt(
    feedbackTracker: FeedbackSupport.Tracker,
    currentRequest: MutableState<PlaybackRequest>,
) {
    val request = currentRequest.value
    feedbackTracker.beginAttempt(
        if (!request.isLive && !request.isTrailer) {
            // The source falls back from a non-blank sourceName to a non-blank sourceId to
            // "unknown"; for example, sourceName " " with sourceId "abc" gives "abc".
            FeedbackSupport.AttemptIdentity(
                titleId = request.feedbackTitleId(),
                source = request.sourceName?.takeIf { it.isNotBlank() }
                    ?: request.sourceId?.takeIf { it.isNotBlank() }
                    ?: "unknown",
                url = request.streamUrl,
            )
        } else {
            null
        },
    )
}
