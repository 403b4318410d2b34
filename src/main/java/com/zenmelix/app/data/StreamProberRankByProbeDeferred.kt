package com.zenmelix.app.data

import com.zenmelix.app.data.StreamProber.Probe
import kotlinx.coroutines.sync.Semaphore

/** Probes [c] while holding a permit of [gate]. */
internal suspend fun probeGated(
    gate: Semaphore,
    c: StreamItem,
    isTv: Boolean,
): Probe? {
    // Acquired outside try so a cancelled wait never releases a permit it didn't get.
    gate.acquire()
    try { return StreamProber.probeOne(c, isTv) } finally { gate.release() }
}
