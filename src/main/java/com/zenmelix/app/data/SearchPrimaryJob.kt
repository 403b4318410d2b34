/*
 * Runs the primary search for a query, stores its result in the shared primary slot, then has
 * emitDisplay publish the combined list to the producer scope.
 */
package com.zenmelix.app.data

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

private suspend fun StreamRepository.searchPrimaryJob(
    q: String,
    type: String,
    stateLock: Any,
    primary: Ref.ObjectRef<List<CachedMeta>>,
    scope: ProducerScope<List<CachedMeta>>,
    floor: Ref.ObjectRef<List<CachedMeta>>,
    seed: List<CachedMeta>,
    rankByAddonId: Map<String, Int>,
) {
    // Cancellation propagates; any other failure leaves the primary results empty.
    val list = try {
        searchPrimary(q, type)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
    // The write holds stateLock, the same lock passed to emitDisplay next, so the primary slot is
    // replaced in one step.
    synchronized(stateLock) { primary.element = list }
    emitDisplay(
        stateLock,
        scope,
        primary,
        floor,
        seed,
        q,
        rankByAddonId,
    )
}
