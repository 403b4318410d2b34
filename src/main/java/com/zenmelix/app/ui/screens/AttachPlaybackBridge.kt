/*
 * Works out the player's display title, subtitle and whether a next episode follows from the
 * current request, then hands them with the player to PlaybackBridge.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackBridge
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.PlaybackService

internal fun attachPlaybackBridge(
    isTv: Boolean,
    context: Context,
    currentRequest: MutableState<PlaybackRequest>,
    playerState: MutableState<ExoPlayer>,
    bridgeNext: State<() -> Unit>,
) {
    // Bind the active player to the playback bridge with its title, subtitle and whether a
    // next episode exists; off TV the playback service is started as well.
    val req = currentRequest.value
    val initTitle = if (!req.seriesName.isNullOrBlank()) req.seriesName!! else req.title
    val initSubtitle = if (!req.seriesName.isNullOrBlank()) {
        // The label is added only when both numbers are positive (season 2, episode 5 gives "S2 ·
        // E5"), and blank parts are dropped before joining.
        val se = if (req.season > 0 && req.episode > 0) "S${req.season} · E${req.episode}" else ""
        listOf(se, req.episodeTitle ?: req.title).filter { it.isNotBlank() }.joinToString(" — ")
    } else ""
    val sorted = req.episodes.sortedWith(compareBy({ it.season }, { it.episode }))
    // Matches by video id first, then falls back to the season and episode pair, giving -1 when
    // neither matches.
    val idx = sorted.indexOfFirst { it.id == req.videoId }.takeIf { it >= 0 }
        ?: sorted.indexOfFirst { it.season == req.season && it.episode == req.episode }
    // Movies never report a next item; an episode needs a successor in season-then-episode order.
    val hasNext = !req.isMovie && idx >= 0 && sorted.getOrNull(idx + 1) != null
    // The callback reads bridgeNext.value at call time, so a replaced lambda is picked up.
    PlaybackBridge.attach(
        playerState.value,
        initTitle,
        initSubtitle,
        hasNext,
    ) { bridgeNext.value.invoke() }
    if (!isTv) PlaybackService.start(context)
}
