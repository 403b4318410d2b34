/*
 * Runs one first-pass probeDetailed call only while holding a permit from the caller's semaphore,
 * and returns the full outcome.
 */
package com.zenmelix.app.data

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun probeFirstPassGated(
    gate: Semaphore,
    stream: StreamItem,
    isTv: Boolean
): StreamProber.ProbeOutcome {
    // The permit is released even if the probe throws.
    return gate.withPermit {
        StreamProber.probeDetailed(
            stream,
            isTv,
            4000,
            4000
        )
    }
}
