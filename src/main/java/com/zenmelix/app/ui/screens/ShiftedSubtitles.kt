/*
 * Shifts the combined subtitles by the offset that effectiveSubOffsetMs derives from settings and
 * the override state, passing the app cache directory to shiftSubtitles.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.shiftSubtitles

internal fun shiftedSubtitles(
    combined: List<ResolvedSubtitle>,
    context: Context,
    settings: SettingsStore,
    subOffsetOverrideMs: MutableLongState,
): List<ResolvedSubtitle> =
    shiftSubtitles(combined, effectiveSubOffsetMs(settings, subOffsetOverrideMs), context.cacheDir)
