package com.zenmelix.app.data.scrobble

import com.zenmelix.app.data.PlaybackRequest

/**
 * A listening-statistics / scrobbling backend. Implementations decide for
 * themselves whether they are enabled; [isEnabled] is consulted per call so the
 * manager never needs to know which providers exist.
 *
 * Implementations should fail soft, since scrobbling must never interrupt
 * playback. [posMs]/[durMs] are reported in milliseconds.
 */
interface ScrobbleProvider {
    val name: String
    /**
     * Consulted on every tick and again before each fan-out, so it runs several times per tick.
     */
    fun isEnabled(): Boolean

    /**
     * Sent on resume and as a two-minute re-assert, so it can repeat for the same track.
     */
    suspend fun scrobbleStart(req: PlaybackRequest, posMs: Long, durMs: Long)
    suspend fun scrobblePause(req: PlaybackRequest, posMs: Long, durMs: Long)

    /** Track finished or stopped; implementations decide whether it counts as a play. */
    suspend fun scrobbleStop(req: PlaybackRequest, posMs: Long, durMs: Long)
}
