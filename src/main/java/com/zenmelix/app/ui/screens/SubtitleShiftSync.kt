/*
 * Loads the stored subtitle delay for the current video into the active offset. Any subtitles
 * already resolved are then retimed through applySubtitleTiming. When none are resolved yet, only
 * the offset state changes.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

internal fun subtitleShiftSync(settings: SettingsStore, currentRequest: MutableState<PlaybackRequest>, subOffsetOverrideMs: MutableLongState, rawResolvedSubs: MutableState<List<ResolvedSubtitle>>, subtitleShiftGeneration: AtomicInteger, ioScope: CoroutineScope, disposed: AtomicBoolean, context: Context, resolvedSubs: MutableState<List<ResolvedSubtitle>>) {
    // Pick up the stored delay for the current video as the active offset.
    subOffsetOverrideMs.longValue = settings.subtitleDelayMsFor(currentRequest.value.videoId)

    // Re-apply the timing to the subtitles that are already resolved, if any.
    val raw = rawResolvedSubs.value
    if (raw.isNotEmpty()) {
        // subtitleShiftGeneration is passed as the replacement generation, so the timing work is
        // tied to that shift counter rather than the player's counter.
        applySubtitleTiming(
            replaceGen = subtitleShiftGeneration, ioScope = ioScope,
            rawResolvedSubs = rawResolvedSubs, settings = settings,
            subOffsetOverrideMs = subOffsetOverrideMs, disposed = disposed,
            context = context, resolvedSubs = resolvedSubs
        )
    }
}
