package com.zenmelix.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

/**
 * Collects progressive remote results and stores each update, prefixed by
 * [local], into [floor] under [stateLock]; after each update the current
 * display list is emitted. Failures other than cancellation are ignored.
 */
internal suspend fun StreamRepository.runFloorJob(
    q: String,
    type: String?,
    stateLock: Any,
    floor: Ref.ObjectRef<List<CachedMeta>>,
    local: List<CachedMeta>,
    channelFlow: ProducerScope<List<CachedMeta>>,
    primary: Ref.ObjectRef<List<CachedMeta>>,
    seed: List<CachedMeta>,
    rankByAddonId: Map<String, Int>,
) {
    try {
        searchRemoteProgressive(q, type).collect { fresh ->
            synchronized(stateLock) { floor.element = local + fresh }
            emitDisplay(stateLock, channelFlow, primary, floor, seed, q, rankByAddonId)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancelling the job still stops it; the catch below would otherwise swallow
        // it.
        throw e
    } catch (_: Exception) {}
}
