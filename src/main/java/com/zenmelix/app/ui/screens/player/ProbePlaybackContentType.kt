package com.zenmelix.app.ui.screens.player

import com.zenmelix.app.data.PlaybackContentProbe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the server what a playback URL really serves (HLS, DASH, MP4, Matroska, WebM) when the
 * player could not tell from the URL. Runs on the IO dispatcher; null when unknown or on failure.
 */
suspend fun probePlaybackContentType(url: String, headers: Map<String, String>): String? =
    withContext(Dispatchers.IO) { PlaybackContentProbe.probe(url, headers) }
