/*
 * Passes the subtitles, a millisecond offset and the app cache directory to shiftSubtitles; it
 * does not switch dispatcher itself, and applySubtitleTiming calls it inside Dispatchers.IO.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.shiftSubtitles

internal suspend fun shiftSubtitlesInBackground(
    raw: List<ResolvedSubtitle>,
    offset: Long,
    context: Context,
): List<ResolvedSubtitle> {
    return shiftSubtitles(
        resolved = raw,
        offsetMs = offset,
        cacheDir = context.cacheDir,
    )
}
