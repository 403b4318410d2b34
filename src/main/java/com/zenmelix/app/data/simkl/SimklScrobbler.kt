package com.zenmelix.app.data.simkl

import android.os.SystemClock
import com.zenmelix.app.data.PlaybackRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drives [SimklManager]'s scrobble API from the player's tick loop.
 * The network calls are fired asynchronously on [io].
 */
class SimklScrobbler(
        private val simkl: SimklManager,
        private val io: CoroutineScope,
) {
    private var activeUrl: String? = null
    private var activeReq: PlaybackRequest? = null
    private var lastPosMs = 0L
    private var lastDurMs = 0L
    private var wasPlaying = false
    private var lastProgressPushAt = 0L

    /** Called from the player's tick loop with the current playback state. */
    fun tick(req: PlaybackRequest, posMs: Long, durMs: Long, playing: Boolean, ended: Boolean) {
        // Ticks without a known duration leave all state untouched.
        if (!simkl.isLoggedIn() || durMs <= 0L) return

        if (req.streamUrl != activeUrl) {
            // Snapshot the previous item before the fields below are overwritten. The launched
            // coroutine runs later and must stop the old item, not the new one.
            val prevReq = activeReq
            val prevPosMs = lastPosMs
            val prevDurMs = lastDurMs

            // Prepare state for the *new* active item immediately.
            activeUrl = req.streamUrl
            activeReq = req
            lastPosMs = posMs
            lastDurMs = durMs
            wasPlaying = playing
            lastProgressPushAt = SystemClock.elapsedRealtime()

            // Stop and start share one coroutine so the stop is always sent before the start.
            io.launch {
                // 1) Stop the previous item, if it had a known duration.
                if (prevReq != null && prevDurMs > 0L) {
                    simkl.scrobbleStop(prevReq, prevPosMs, prevDurMs)
                }
                // 2) Start the new item.
                simkl.scrobbleStart(req, posMs, durMs)
            }
            return
        }

        if (ended) {
            // Send a final stop at full duration, then clear the active slot so the
            // next tick with a different stream URL starts that item fresh.
            if (activeReq == null) return
            io.launch { simkl.scrobbleStop(req, durMs, durMs) }
            // activeUrl is kept, so later ended ticks with this same URL send nothing more.
            reset()
            activeUrl = req.streamUrl
            return
        }

        activeReq = req
        lastPosMs = posMs
        lastDurMs = durMs

        when {
            playing && !wasPlaying -> {
                lastProgressPushAt = SystemClock.elapsedRealtime()
                io.launch { simkl.scrobbleStart(req, posMs, durMs) }
            }
            !playing && wasPlaying -> io.launch { simkl.scrobblePause(req, posMs, durMs) }
            // While playing, a start is re-sent every two minutes as a progress update.
            playing &&
                    SystemClock.elapsedRealtime() - lastProgressPushAt >
                            stableProgressMs -> {
                lastProgressPushAt = SystemClock.elapsedRealtime()
                io.launch { simkl.scrobbleStart(req, posMs, durMs) }
            }
        }
        wasPlaying = playing
    }

    /** Flush a final stop for whatever is still active. */
    fun shutdown() {
        val req = activeReq ?: return
        // Copied before reset() clears the fields.
        val pos = lastPosMs
        val dur = lastDurMs
        reset()
        if (dur > 0L) io.launch { simkl.scrobbleStop(req, pos, dur) }
    }

    private fun reset() {
        activeUrl = null
        activeReq = null
        lastPosMs = 0L
        lastDurMs = 0L
        wasPlaying = false
    }

    private companion object {
        /**
         * 2 × 60,000 ms = 120,000 ms.
         */
        const val stableProgressMs = 2 * 60_000L
    }
}
