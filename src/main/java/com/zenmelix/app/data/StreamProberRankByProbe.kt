package com.zenmelix.app.data

import com.zenmelix.app.data.StreamProber.Probe
import kotlinx.coroutines.coroutineScope

/**
 * Ranking probe: probes [candidates] concurrently (each in its own
 * coroutine) and returns the probes that succeeded, in candidate order.
 * [isTv] is passed through to [StreamProber.probeOne].
 */
internal suspend fun rankCandidates(
    candidates: List<StreamItem>,
    isTv: Boolean,
): List<Probe> {
    val alive = mutableListOf<Probe>()
    // Returns only after every probe finishes; one failure cancels the others and propagates.
    coroutineScope {
        probeCandidates(candidates, isTv, alive)
    }
    return alive
}
