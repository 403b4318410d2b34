package com.zenmelix.app.data

import com.zenmelix.app.data.debrid.DebridService
import com.zenmelix.app.data.debrid.DebridSupport
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun resolveStreamsLoop(
    mutex: Mutex,
    debridService: DebridService,
    applyResolved: suspend (StreamItem, String, String, String?) -> Unit,
    legJobs: List<Job>,
    accStreams: List<StreamItem>,
    resolutionStarted: MutableSet<String>
) {
    while (true) {
        val legsDone = legJobs.all { it.isCompleted }
        // Claim pending streams whose resolution has not been started yet
        val pending = mutex.withLock {
            DebridSupport.pendingStreams(accStreams)
                .filter { stream -> stream.resolutionKey().let { it.isNotEmpty() && resolutionStarted.add(it) } }
        }
        if (pending.isNotEmpty()) {
            debridService.resolveAll(
                pending,
                ::isPlayableLiveStreamUrl,
                applyResolved,
            )
        }
        // Stop once every leg had finished before this claim and nothing was left to resolve.
        if (legsDone && pending.isEmpty()) break
        // Pause only when nothing was claimed. After a resolve pass, look again at once.
        if (pending.isEmpty()) delay(300)
    }
}
