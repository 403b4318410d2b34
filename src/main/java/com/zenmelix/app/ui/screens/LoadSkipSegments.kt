package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.IntroDbApi
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SkipSegment

/**
 * Fetch skip markers from IntroDB for the on-player skip chips.
 * Non-fatal: any error or a missing IMDb id leaves [skipSegments] empty.
 */
internal suspend fun loadSkipSegments(
    initialRequest: PlaybackRequest,
    skipSegments: MutableState<List<SkipSegment>>,
) {
    val imdb = initialRequest.imdbId
    if (imdb.isNullOrBlank()) {
        // Cleared so markers from a previous request do not linger.
        skipSegments.value = emptyList()
        return
    }
    // Any thrown error becomes an empty list; playback goes on without chips.
    skipSegments.value = runCatching {
        IntroDbApi().fetchSegments(
            imdb,
            initialRequest.season,
            initialRequest.episode,
            initialRequest.isMovie,
        )
    }.getOrDefault(emptyList())
}
