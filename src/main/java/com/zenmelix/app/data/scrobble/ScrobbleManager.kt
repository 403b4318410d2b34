package com.zenmelix.app.data.scrobble

import android.os.SystemClock
import android.util.Log
import com.zenmelix.app.data.PlaybackRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fans playback-progress ticks out to every enabled [ScrobbleProvider].
 *
 * [tick] forwards play/pause style transitions and a single stop at end/switch.
 * Providers that are disabled are skipped per-call.
 *
 * All provider calls are launched on [io] and fail soft (scrobbling must never
 * interrupt playback).
 */
class ScrobbleManager(
    private val providers: List<ScrobbleProvider>,
    private val io: CoroutineScope,
) {
    /**
     * A change in streamUrl is what marks a track switch; null means no track is open.
     */
    private var activeUrl: String? = null
    private var activeReq: PlaybackRequest? = null
    private var lastPosMs = 0L
    private var lastDurMs = 0L
    private var wasPlaying = false
    /** Elapsed-realtime of the last progress push, for periodic re-assertion. */
    private var lastProgressPushAt = 0L

    private fun activeProviders(): List<ScrobbleProvider> =
        providers.filter {
            try {
                it.isEnabled()
            } catch (e: Exception) {
                Log.w("ScrobbleManager", "isEnabled threw for a provider", e)
                // A provider whose isEnabled throws counts as disabled for this call only.
                false
            }
        }

    private fun fanOut(action: String, req: PlaybackRequest, posMs: Long, durMs: Long) {
        val active = activeProviders()
        if (active.isEmpty()) return
        for (provider in active) {
            // Each provider gets its own coroutine, so one slow or failing provider never holds up
            // the others. Order across providers is not defined.
            io.launch {
                try {
                    when (action) {
                        "start" -> provider.scrobbleStart(req, posMs, durMs)
                        "pause" -> provider.scrobblePause(req, posMs, durMs)
                        "stop" -> provider.scrobbleStop(req, posMs, durMs)
                    }
                } catch (e: Exception) {
                    Log.w("ScrobbleManager", "scrobble $action failed for ${provider.name}", e)
                }
            }
        }
    }

    /** Called on each player state refresh. */
    fun tick(req: PlaybackRequest, posMs: Long, durMs: Long, playing: Boolean, ended: Boolean) {
        if (durMs <= 0) return
        // While no provider is enabled, tracking state is left untouched. It then resumes from
        // whatever track was last recorded.
        if (activeProviders().isEmpty()) return

        if (req.streamUrl != activeUrl) {
            // Track switched: close out the outgoing song, then open the new one.
            val prevReq = activeReq
            // The outgoing values are captured before being overwritten, because the launched
            // coroutines read these locals later.
            val prevPos = lastPosMs
            val prevDur = lastDurMs
            activeUrl = req.streamUrl
            activeReq = req
            lastPosMs = posMs
            lastDurMs = durMs
            wasPlaying = playing
            lastProgressPushAt = SystemClock.elapsedRealtime()
            if (prevReq != null && prevDur > 0) {
                val active = activeProviders()
                for (provider in active) {
                    io.launch {
                        // Stop and start share one coroutine, so each provider gets the old
                        // track's stop before the new track's start. If stop throws, that
                        // provider's start is skipped.
                        try {
                            provider.scrobbleStop(prevReq, prevPos, prevDur)
                            provider.scrobbleStart(req, posMs, durMs)
                        } catch (e: Exception) {
                            Log.w("ScrobbleManager", "stream-switch scrobble failed for ${provider.name}", e)
                        }
                    }
                }
            } else {
                fanOut("start", req, posMs, durMs)
            }
            return
        }

        if (ended) {
            // The position is reported as durMs, so the stop reflects a full play. After reset, a
            // later tick with the same URL opens the track again.
            fanOut("stop", req, durMs, durMs)
            reset()
            return
        }

        // Remember the latest position even on a transition tick so a later pause
        // or periodic re-assert reports the correct spot.
        lastPosMs = posMs
        lastDurMs = durMs

        when {
            playing && !wasPlaying -> {
                lastProgressPushAt = SystemClock.elapsedRealtime()
                fanOut("start", req, posMs, durMs)
            }
            !playing && wasPlaying -> fanOut("pause", req, posMs, durMs)
            // Periodically re-assert "playing" so providers stay on the freshest position.
            playing && SystemClock.elapsedRealtime() - lastProgressPushAt > 2 * 60_000L -> {
                lastProgressPushAt = SystemClock.elapsedRealtime()
                fanOut("start", req, posMs, durMs)
            }
            else -> Unit
        }
        // This is updated after the when, so the next tick compares against this tick's state.
        wasPlaying = playing
    }

    /** Final stop when playback is torn down. Best-effort only. */
    fun shutdown() {
        val req = activeReq ?: return
        val pos = lastPosMs
        val dur = lastDurMs
        // Resetting first makes a second shutdown call return early instead of sending another
        // stop.
        reset()
        if (dur > 0) fanOut("stop", req, pos, dur)
    }

    /**
     * Await the final stop scrobble before tear-down returns. [shutdown] hands
     * its fan-out to [io], so a scope that is cancelled right after would drop
     * the call. This awaits providers directly instead.
     */
    suspend fun shutdownAndAwait() {
        val req = activeReq ?: return
        val pos = lastPosMs
        val dur = lastDurMs
        reset()
        if (dur <= 0) return
        // Providers are awaited one at a time, so the total wait is the sum of their stop calls.
        for (provider in activeProviders()) {
            try {
                provider.scrobbleStop(req, pos, dur)
            } catch (e: Exception) {
                Log.w("ScrobbleManager", "final scrobble stop failed for ${provider.name}", e)
            }
        }
    }

    private fun reset() {
        activeUrl = null
        activeReq = null
        lastPosMs = 0
        lastDurMs = 0
        wasPlaying = false
    }
}
