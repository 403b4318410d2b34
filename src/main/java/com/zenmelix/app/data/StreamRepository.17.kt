package com.zenmelix.app.data

import com.zenmelix.app.data.debrid.DebridService
import com.zenmelix.app.data.debrid.DebridSupport
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Fetches streams from Stremio addons and caches the results per request.
 */
class StreamRepository(
    val api: StremioApi,
    private val streamResultCache: ConcurrentHashMap<String, Pair<Long, StreamResult>>,
) {

    /**
     * Emits the cached result for this request while it is still fresh, then the final
     * prioritized result once every addon and any pending debrid resolution has settled.
     */
    fun streamResultsFlow(
        type: String,
        videoId: String,
        preferredAddonId: String?,
        preserveHeaderVariants: Boolean,
    ): Flow<StreamResult> = channelFlow {
        val addons = streamAddons()
        // No stream addons installed: emit an empty result.
        if (addons.isEmpty()) {
            send(StreamResult(emptyList(), emptyList()))
            return@channelFlow
        }
        // The key includes the preferred addon and the header-variant flag, because both change
        // the ordering or the deduplication. A null preferred addon becomes an empty segment.
        val cacheKey = "$type|$videoId|${preferredAddonId.orEmpty()}|$preserveHeaderVariants"
        val cached = streamResultCache[cacheKey]
        // A cached result counts as fresh for 3 hours (3 × 60 × 60 × 1000 = 10,800,000 ms). It is
        // only a first emission: the addons are still queried, and the final result follows.
        if (cached != null && System.currentTimeMillis() - cached.first < 3L * 60L * 60L * 1000L) {
            send(cached.second)
        }
        val starredIds = addons.filter { it.starred }.map { it.id }.toSet()
        val resolutionMutex = Mutex()
        val releasedFingerprints = LinkedHashSet<String>()
        val downloadFingerprints = LinkedHashSet<String>()
        val releasedStreams = ArrayList<StreamItem>()
        val downloadStreams = ArrayList<StreamItem>()
        val titleKey = "$type|$videoId"
        val previouslyTimedOut = timedOutLegsFor(titleKey)
        val timedOutSourceKeys = Collections.synchronizedSet(LinkedHashSet<String>())
        val settledDebridService = DebridService.create(
            settings.torboxApiKey,
            settings.realDebridApiKey,
            settings.premiumizeApiKey,
            settings.allDebridApiKey,
            settings.debridLinkApiKey,
            settings.offcloudApiKey,
            AppConfig.debridEnabled(),
        )
        // Keys of debrid rows whose resolution has already been started.
        val resolvedKeys = Collections.synchronizedSet(LinkedHashSet<String>())
        // Swaps a pending debrid row for its resolved form and publishes a snapshot.
        val applyResolved: suspend (StreamItem, StreamItem?, Boolean, Boolean) -> Unit =
            { pending, resolved, cached, downloadable ->
                val snapshot = resolutionMutex.withLock {
                    // The row may already be gone. In that case the index is -1 and only the
                    // download list is updated.
                    val index = releasedStreams.indexOf(pending)
                    if (index >= 0) {
                        // A resolved row replaces the pending one only if it is cached and its
                        // identity is new. Otherwise the pending row is removed.
                        if (resolved != null && cached &&
                            releasedFingerprints.add(resolved.streamIdentity(preserveHeaderVariants))
                        ) {
                            releasedStreams[index] = resolved
                        } else {
                            releasedStreams.removeAt(index)
                        }
                    }
                    if (resolved != null && downloadable) {
                        downloadStreams.add(resolved)
                    }
                    StreamResult(
                        prioritize(starredIds, preferredAddonId, releasedStreams.toList()),
                        downloadStreams.toList(),
                    )
                }
                send(snapshot)
            }
        // This block returns only after every addon request and the resolutions those requests
        // started have finished.
        coroutineScope {
            // Addons whose request timed out last time for this title are started last.
            addons.sortedBy { it.id in previouslyTimedOut }.forEach { addon ->
                launch {
                    val fetched = try {
                        getStreams(addon.baseUrl, type, videoId)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the broad Exception catch below cannot
                        // swallow it and keep a cancelled collection running.
                        throw e
                    } catch (e: SocketTimeoutException) {
                        // Only timeouts are recorded. Any other failure just drops this addon's
                        // results.
                        timedOutSourceKeys.add(addon.id)
                        return@launch
                    } catch (e: Exception) {
                        return@launch
                    }
                    // The lists and fingerprint sets are shared by every addon coroutine and the
                    // resolution callback, so they are changed only under this mutex. The snapshot
                    // is sent after the lock is released, so a slow collector cannot block the
                    // other addons.
                    val (snapshot, pending) = resolutionMutex.withLock {
                        fetched.streams.forEach { stream ->
                            if (releasedFingerprints.add(stream.streamIdentity(preserveHeaderVariants))) {
                                releasedStreams.add(stream)
                            }
                        }
                        fetched.downloadStreams.forEach { stream ->
                            if (downloadFingerprints.add(stream.streamIdentity(preserveHeaderVariants))) {
                                downloadStreams.add(stream)
                            }
                        }
                        val snapshot = StreamResult(
                            prioritize(starredIds, preferredAddonId, releasedStreams.toList()),
                            downloadStreams.toList(),
                        )
                        val pending = if (settledDebridService.isActive) {
                            // The add() on resolvedKeys succeeds only for a new key, so each
                            // resolution starts once even though every addon rescans the whole
                            // list.
                            DebridSupport.pendingStreams(releasedStreams).filter { resolvedKeys.add(it.resolutionKey()) }
                        } else {
                            emptyList()
                        }
                        snapshot to pending
                    }
                    send(snapshot)
                    if (pending.isNotEmpty()) {
                        settledDebridService.resolveAll(pending, ::isPlayableLiveStreamUrl, applyResolved)
                    }
                }
            }
        }
        // Iterating a synchronized set needs its lock held, so the set is copied under that lock.
        val timedOutKeys = synchronized(timedOutSourceKeys) { timedOutSourceKeys.toSet() }
        noteTimedOutLegs(titleKey, timedOutKeys)
        // This catches any pending row whose resolution was never started during the addon pass.
        if (settledDebridService.isActive) {
            val pendingDebridStreams = resolutionMutex.withLock {
                DebridSupport.pendingStreams(releasedStreams).filter { stream ->
                    stream.resolutionKey() !in resolvedKeys
                }
            }
            if (pendingDebridStreams.isNotEmpty()) {
                settledDebridService.resolveAll(pendingDebridStreams, ::isPlayableLiveStreamUrl, applyResolved)
            }
        }
        // All sources settled: build the final ordered result.
        val finalPreferred = preferredAddonId
        val finalStreams = resolutionMutex.withLock {
            StreamResult(
                streams = prioritize(
                    starredIds = starredIds,
                    preferredAddonId = finalPreferred,
                    streams = releasedStreams.toList(),
                ),
                downloadStreams = downloadStreams.toList(),
            )
        }
        // An empty result is not cached, so the next request queries the addons again.
        if (finalStreams.streams.isNotEmpty()) {
            streamResultCache[cacheKey] = System.currentTimeMillis() to finalStreams
        }
        send(finalStreams)
    }.flowOn(Dispatchers.IO)

    suspend fun getStreams(baseUrl: String, type: String, videoId: String): StreamResult {
        return withContext(Dispatchers.IO) { api.fetchStreams(baseUrl, type, videoId) }
    }

    /**
     * Orders streams by debrid rank, then starred sources, then the preferred addon,
     * then source id.
     */
    private fun prioritize(
        starredIds: Set<String>,
        preferredAddonId: String?,
        streams: List<StreamItem>,
    ): List<StreamItem> {
        // The debrid rank sorts ascending. For the Boolean keys, descending order puts true first.
        // For example, two rows with equal rank sort the starred source ahead of the preferred
        // addon, then by source id.
        val rank = compareBy<StreamItem> { DebridSupport.debridRank(it) }
        val starRank = rank.then(compareByDescending<StreamItem> { it.sourceId in starredIds })
        val pinnedRank = starRank.then(compareByDescending<StreamItem> { it.sourceId == preferredAddonId })
        val source = pinnedRank.then(compareBy<StreamItem> { it.sourceId })
        return streams.sortedWith(source)
    }

    /**
     * When preserveHeaderVariants is false, rows that differ only in headers share an identity and
     * are collapsed.
     */
    private fun StreamItem.streamIdentity(preserveHeaderVariants: Boolean): String =
        listOf(
            url,
            infoHash.orEmpty(),
            fileIdx?.toString().orEmpty(),
            filePath.orEmpty(),
            if (preserveHeaderVariants) LivePlaybackPolicy.candidateIdentity(this) else "",
        ).joinToString("|")

    private fun StreamItem.resolutionKey(): String =
        DebridSupport.hashFor(this)?.let { hash ->
            "$hash|${fileIdx?.toString().orEmpty()}|${filePath.orEmpty()}"
        }.orEmpty()

    companion object
}
