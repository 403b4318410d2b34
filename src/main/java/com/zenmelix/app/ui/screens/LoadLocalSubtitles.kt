/*
 * Returns the subtitles saved for the request's stream URL, or an empty list if the lookup throws.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.download.DownloadManager

internal fun loadLocalSubtitles(
    context: Context,
    request: PlaybackRequest,
): List<ResolvedSubtitle> = runCatching {
    DownloadManager.get(context).savedSubtitlesForFile(request.streamUrl)
}.getOrDefault(emptyList())
