/*
 * Runs one second-pass probeDetailed call under the caller's semaphore and keeps only the
 * outcome's probe, which may be null.
 */
package com.zenmelix.app.data

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun probeSecondPassGated(
    gate: Semaphore,
    stream: StreamItem,
    isTv: Boolean
): StreamProber.Probe? {
    return gate.withPermit {
        StreamProber.probeDetailed(
            stream,
            isTv,
            5000,
            9000
        ).probe
    }
}
