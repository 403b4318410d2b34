/*
 * Polls one addon for a video's streams until the addon gives a final answer or a call fails. Each
 * new stream or subtitle is merged into lists shared with other callers, and after any change a
 * prioritized snapshot is sent to the producer scope. The seen sets and accumulated lists must
 * only be touched while holding mutex. The outcome is reported through the Ref holders: failure,
 * gotFinalAnswer and sawProvisional.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

internal suspend fun streamAddonResults(
    repository: StreamRepository,
    addon: InstalledAddon,
    type: String,
    videoId: String,
    starredIds: Set<String>,
    preferredAddonId: String?,
    preserveHeaderVariants: Boolean,
    failure: Ref.ObjectRef<Throwable?>,
    gotFinalAnswer: Ref.BooleanRef,
    sawProvisional: Ref.BooleanRef,
    seenStreams: MutableSet<String>,
    seenSubs: MutableSet<String>,
    accStreams: MutableList<StreamItem>,
    accSubs: MutableList<Subtitle>,
    mutex: Mutex,
    scope: ProducerScope<StreamResult>
) {
    while (true) {
        val result = try {
            repository.api.fetchStreams(addon.baseUrl, type, videoId)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // Ending on an error keeps any snapshots already sent from earlier polls.
            failure.element = e
            break
        }
        var changed = false
        mutex.withLock {
            result.streams.forEach { stream ->
                if (seenStreams.add(streamIdentity(preserveHeaderVariants, stream))) {
                    accStreams.add(stream.copy(sourceName = addon.name, sourceId = addon.id))
                    changed = true
                }
            }
            result.subtitles.forEach { sub ->
                if (seenSubs.add(sub.url)) {
                    accSubs.add(sub)
                    changed = true
                }
            }
        }
        // Copying the lists under the lock keeps other producers from changing them during the
        // copy, though they wait while send suspends.
        if (changed) mutex.withLock {
            scope.send(
                StreamResult(
                    streams = prioritize(
                        starredIds,
                        preferredAddonId,
                        accStreams.toList()
                    ),
                    subtitles = accSubs.toList(),
                )
            )
        }
        // A result with filling false is final, so polling stops.
        if (!result.filling) {
            gotFinalAnswer.element = true
            break
        }
        // Provisional answer: poll the addon again after a pause
        sawProvisional.element = true
        // Waits 3 seconds before asking the same addon again.
        delay(3_000)
    }
}
