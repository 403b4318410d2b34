package com.zenmelix.app.data.trakt

import android.os.SystemClock
import com.zenmelix.app.data.PlaybackRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks one playback item's position and fires Trakt scrobble start / pause /
 * stop. No-ops when the user isn't logged in to Trakt.
 *
 * [tick] only reaches out over the network on a state transition (play/pause
 * toggle, item change, end-of-media) or the periodic progress checkpoint
 * (more than 2 min since the last push while playing). Network work is
 * dispatched onto the given coroutine scope.
 */
class TraktScrobbler(
    private val trakt: TraktManager,
    private val io: CoroutineScope
) {
    private var activeUrl: String? = null
    private var activeReq: PlaybackRequest? = null
    private var lastPosMs = 0L
    private var lastDurMs = 0L
    private var wasPlaying = false
    private var lastProgressPushAt = 0L

    fun tick(req: PlaybackRequest, posMs: Long, durMs: Long, playing: Boolean, ended: Boolean) {
        // Ticks with an unknown or zero duration leave all state untouched.
        if (!trakt.isLoggedIn() || durMs <= 0L) return

        if (req.streamUrl != activeUrl) {
            // A new item (or first item). Close out the previous one first if it
            // hasn't already been ended.
            val prevReq = activeReq
            // Snapshot the previous item before the fields are overwritten, because the launched
            // coroutine runs later and would otherwise see the new item's values.
            val prevPos = lastPosMs
            val prevDur = lastDurMs
            activeUrl = req.streamUrl
            activeReq = req
            lastPosMs = posMs
            lastDurMs = durMs
            wasPlaying = playing
            lastProgressPushAt = SystemClock.elapsedRealtime()
            io.launch {
                if (prevReq != null && prevDur > 0) trakt.scrobbleStop(prevReq, prevPos, prevDur)
                trakt.scrobbleStart(req, posMs, durMs)
            }
            return
        }

        if (ended) {
            // A finished item is stopped at full duration. Clearing activeUrl makes the next tick
            // for the same URL count as a fresh item that starts again, with no second stop.
            io.launch { trakt.scrobbleStop(req, durMs, durMs) }
            reset()
            return
        }

        lastPosMs = posMs
        lastDurMs = durMs
        when {
            playing && !wasPlaying -> {
                // Restart the two-minute window so resuming doesn't also fire the periodic push.
                lastProgressPushAt = SystemClock.elapsedRealtime()
                io.launch { trakt.scrobbleStart(req, posMs, durMs) }
            }
            !playing && wasPlaying -> {
                io.launch { trakt.scrobblePause(req, posMs, durMs) }
            }
            playing -> {
                val now = SystemClock.elapsedRealtime()
                // elapsedRealtime is monotonic, so a wall-clock change can't trigger or suppress
                // this checkpoint.
                if (now - lastProgressPushAt > 120_000L) {
                    lastProgressPushAt = now
                    io.launch { trakt.scrobbleStart(req, posMs, durMs) }
                }
            }
        }
        wasPlaying = playing
    }

    /** Best-effort stop of whatever is still active. */
    fun shutdown() {
        val req = activeReq ?: return
        // Copy before reset(), which zeroes these fields.
        val pos = lastPosMs
        val dur = lastDurMs
        reset()
        if (dur > 0) {
            io.launch { trakt.scrobbleStop(req, pos, dur) }
        }
    }

    private fun reset() {
        activeUrl = null
        activeReq = null
        lastPosMs = 0L
        lastDurMs = 0L
        wasPlaying = false
    }
}
