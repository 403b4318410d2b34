package com.zenmelix.app.ui.screens.player

import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow

internal const val MOBILE_LIVE_STARTUP_TIMEOUT_MS = 30_000L
internal const val MOBILE_LIVE_REBUFFER_TIMEOUT_MS = 20_000L
// VOD playback that is buffering without its position advancing for this long
// fails over to the next source.
internal const val VOD_STARTUP_STALL_TIMEOUT_MS = 45_000L
internal const val VOD_REBUFFER_STALL_TIMEOUT_MS = 60_000L
internal const val PENDING_AUTOPICK_PASS_BUDGET_MS = 60_000L

/**
 * TV never fails over here, and the check only applies before first playback.
 */
internal fun shouldFailoverStalledLiveStartup(
    isLive: Boolean,
    isTv: Boolean,
    playWhenReady: Boolean,
    hasEverPlayed: Boolean,
    isBuffering: Boolean,
    elapsedMs: Long,
    timeoutMs: Long = MOBILE_LIVE_STARTUP_TIMEOUT_MS
): Boolean =
    isLive && !isTv && playWhenReady && !hasEverPlayed && isBuffering && elapsedMs >= timeoutMs

internal fun liveStartupWaitingSince(
    previousMs: Long?,
    nowMs: Long,
    playWhenReady: Boolean,
    isBuffering: Boolean
): Long? = if (playWhenReady && isBuffering) previousMs ?: nowMs else null

internal fun seekToPlaybackStart(
    isMobileLive: Boolean,
    startAtMs: Long,
    seekToPosition: (Long) -> Unit,
    seekToDefaultPosition: () -> Unit
) {
    // For mobile live, startAtMs is ignored.
    if (isMobileLive) seekToDefaultPosition() else seekToPosition(startAtMs)
}

internal fun shouldFailoverStalledLiveRebuffer(
    isLive: Boolean,
    isTv: Boolean,
    playWhenReady: Boolean,
    hasEverPlayed: Boolean,
    isBuffering: Boolean,
    elapsedMs: Long,
    timeoutMs: Long = MOBILE_LIVE_REBUFFER_TIMEOUT_MS
): Boolean =
    isLive && !isTv && playWhenReady && hasEverPlayed && isBuffering && elapsedMs >= timeoutMs

/**
 * The stall limit depends on hasEverPlayed: 45 s before the first frame and 60 s after it.
 */
internal fun shouldFailoverStalledVod(
    isLive: Boolean,
    playWhenReady: Boolean,
    hasEverPlayed: Boolean,
    isBuffering: Boolean,
    positionProgressed: Boolean,
    elapsedMs: Long,
    startupTimeoutMs: Long = VOD_STARTUP_STALL_TIMEOUT_MS,
    rebufferTimeoutMs: Long = VOD_REBUFFER_STALL_TIMEOUT_MS
): Boolean =
    !isLive && playWhenReady && isBuffering && !positionProgressed &&
        elapsedMs >= if (hasEverPlayed) rebufferTimeoutMs else startupTimeoutMs

/**
 * Waits for a playable stream to pick.
 *
 * Runs up to two passes. Each pass opens a fresh collection via [openCollect], keeps the
 * latest non-empty stream list, and every [pollMs] hands the playable streams to
 * [pickWinner] until it returns a stream, the flow finishes, or [passBudgetMs] elapses.
 * After a pass without a winner, the first playable stream in the latest list is taken if
 * there is one. Passes after the first wait [confirmationDelayMs] before starting.
 * Returns null once [isDisposed] reports true or when no playable stream turned up.
 */
internal suspend fun awaitPendingAutoPick(
    initialStreams: List<StreamItem>,
    initialSubtitles: List<Subtitle>,
    openCollect: () -> Flow<StreamResult>,
    pickWinner: suspend (List<StreamItem>) -> StreamItem?,
    isDisposed: () -> Boolean,
    passBudgetMs: Long = PENDING_AUTOPICK_PASS_BUDGET_MS,
    pollMs: Long = 250L,
    confirmationDelayMs: Long = 1_500L
): PendingPick? {
    var latest = initialStreams
    var latestSubtitles = initialSubtitles
    var passesRun = 0
    // At most two passes, so with the defaults the wait is bounded near 60 s + 1.5 s + 60 s =
    // 121.5 s.
    while (passesRun < 2) {
        if (isDisposed()) return null
        // Pause between passes; the first pass starts immediately.
        if (passesRun > 0) delay(confirmationDelayMs)
        val picked = coroutineScope {
            var flowDone = false
            val collectJob = launch {
                try {
                    openCollect().collect { result ->
                        if (result.streams.isNotEmpty()) {
                            // Empty results never replace the last list, so a playable list seen
                            // earlier stays available for the fallback.
                            latest = result.streams
                            latestSubtitles = result.subtitles
                        }
                    }
                    flowDone = true
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // Cancellation must propagate so the cancel in the finally block and the pass
                    // timeout can end this job.
                    throw e
                } catch (e: Exception) {
                    // A failed flow counts as finished, so the poll loop stops waiting for new
                    // streams and falls back or ends the pass.
                    flowDone = true
                }
            }
            try {
                withTimeoutOrNull(passBudgetMs) {
                    var pick: StreamItem? = null
                    do {
                        if (isDisposed()) break
                        val playable = latest.filter { isPlayableLiveStreamUrl(it.url) }
                        pick = when {
                            playable.isNotEmpty() -> {
                                val scorer = pickWinner(playable)
                                // Once the flow has finished nothing new will arrive, so
                                // fall back to the first playable stream.
                                scorer ?: if (flowDone) playable.first() else null
                            }
                            // With the flow finished and nothing playable, the pass ends early
                            // instead of polling until the budget runs out.
                            flowDone -> break
                            else -> null
                        }
                        if (pick == null) delay(pollMs)
                    } while (pick == null)
                    pick
                }
            } finally {
                // coroutineScope waits for its children, so the collector must be cancelled here
                // or the pass would wait for the flow to end.
                collectJob.cancel()
            }
        }
        if (picked != null) {
            return PendingPick(picked, latest, latestSubtitles)
        }
        if (isDisposed()) return null
        val playable = latest.filter { isPlayableLiveStreamUrl(it.url) }
        if (playable.isNotEmpty()) {
            return PendingPick(playable.first(), latest, latestSubtitles)
        }
        passesRun++
    }
    return null
}
