/*
 * Stores the request's details and the given position through the repository, then refreshes the
 * widgets; the suspend call orders the two steps.
 */
package com.zenmelix.app.ui.screens

import android.content.Context

import androidx.media3.common.C

import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.encodeEpisodeIds
import com.zenmelix.app.ui.widget.CwWidgetUpdater

/**
 * Persist a position save and refresh the Continue Watching home widgets. An unknown
 * duration is stored as 0.
 */
internal suspend fun savePlaybackPosition(repository: StreamRepository, req: PlaybackRequest, pos: Long, dur: Long, context: Context) {
    // All fields except position and duration come from the request, and the episode list is
    // stored as JSON via encodeEpisodeIds.
    repository.savePlayback(
        title = req.title, poster = req.poster, videoId = req.videoId, streamUrl = req.streamUrl,
        positionMs = pos, durationMs = dur.takeIf { it != C.TIME_UNSET } ?: 0L,
        imdbId = req.imdbId, season = req.season, episode = req.episode,
        seriesName = req.seriesName, episodeTitle = req.episodeTitle, metaId = req.metaId,
        streamAddonId = req.sourceId, streamName = req.sourceName, streamTitle = req.streamTitle,
        streamQuality = req.streamLabel, logo = req.logo, episodeIdsJson = encodeEpisodeIds(req.episodes),
    )
    // This runs only after savePlayback returns, so the widgets read the new row; if the save
    // throws, no refresh happens.
    CwWidgetUpdater.refresh(context)
}
