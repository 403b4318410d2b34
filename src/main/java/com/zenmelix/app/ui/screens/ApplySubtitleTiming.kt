/*
 * Shifts the resolved subtitles by an offset on the IO dispatcher, then publishes them to Compose
 * state. It publishes only if the screen is not disposed and the shared shift counter still equals
 * the caller's generation, so a shift that finishes after a newer one has started is discarded.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.ResolvedSubtitle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applySubtitleTiming(
    disposed: AtomicBoolean,
    subtitleShiftGeneration: AtomicInteger,
    generation: Int,
    raw: List<ResolvedSubtitle>,
    offset: Long,
    context: Context,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
) {
    val shifted = withContext(Dispatchers.IO) {
        shiftSubtitlesInBackground(
            raw = raw,
            offset = offset,
            context = context,
        )
    }
    // Drop the result if the screen is gone or a newer shift has started.
    if (disposed.get() || subtitleShiftGeneration.get() != generation) {
        return
    }
    // This runs after withContext returns, so the state write happens on the caller's dispatcher
    // rather than on IO.
    resolvedSubs.value = shifted
}
