/*
 * Runs a search in stages and streams ranked result lists into a producer channel as results
 * arrive. It first sends a ranking built from a generic search plus fresh cached results of
 * similar earlier queries. It then runs the primary search and a second generic search
 * concurrently, re-ranking and sending after each one finishes. Once both are done it may retry
 * the primary search with a corrected spelling, enriches the top results, caches them with
 * oldest-first eviction, and sends the final list.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope

internal class StreamRepositorySearchProgressiveUnion(
    private val query: String,
    private val streamRepository: StreamRepository,
    private val type: String?
) {
    /**
     * A blank query sends one empty list and returns; otherwise intermediate lists are sent only
     * when non-empty, while the final list is always sent.
     */
    suspend fun invoke(scope: ProducerScope<List<CachedMeta>>) {
        val q = query.trim()
        if (q.isEmpty()) {
            scope.send(emptyList())
            return
        }

        // The catalog is loaded here so its titles can feed the spelling correction below; a load
        // failure is ignored.
        if (streamRepository.catalogCache.isEmpty()) {
            runCatching { streamRepository.loadCatalogRowsCached() }
        }
        val addons = try {
            streamRepository.enabledAddons()
        } catch (e: Exception) {
            emptyList<InstalledAddon>()
        }
        val metaRanks = addons.associate { it.id to streamRepository.metaRank(it) }
        val typeKey = type ?: "all"
        // Ids are sorted so that addon order does not change the key, giving for example
        // "a,b|keyed=true" when a TMDB key is set.
        val addonsKey = addons.map { it.id }.sorted().joinToString(",") +
            "|keyed=${!streamRepository.settings.tmdbApiKey.isNullOrBlank()}"
        // Primary results rank 0, other results take their addon's meta rank, and results from an
        // addon not in the enabled list rank 2.
        fun addonRankFor(meta: CachedMeta): Int =
            if (SearchSupport.isPrimary(meta)) 0 else metaRanks[meta.addonId] ?: 2
        fun ranked(primary: List<CachedMeta>, floor: List<CachedMeta>): List<CachedMeta> =
            SearchSupport.rank(SearchSupport.mergeByIdentity(primary, floor), q) { addonRankFor(it) }
        fun normalizedQueryKey(): String =
            "$addonsKey|$typeKey|${SearchSupport.normalize(q)}"

        val now = System.currentTimeMillis()
        val primaryLock = Any()

        // Results of earlier queries that are still fresh (10 minutes) and match this one
        val seeded = SearchSupport.cacheSeed(
            streamRepository.searchQueryCache.values,
            addonsKey,
            typeKey,
            SearchSupport.normalize(q),
            now,
            600_000L
        )
        val floor = streamRepository.search(q, type)
        val accumulatedPrimary = java.util.concurrent.atomic.AtomicReference<List<CachedMeta>>(emptyList())
        val accumulatedFloor = java.util.concurrent.atomic.AtomicReference(floor)

        suspend fun emitProgressive() {
            // Writes to the primary list are made under this same lock, so each ranking reads a
            // primary list that is not being replaced at that moment.
            val result = synchronized(primaryLock) {
                ranked(accumulatedPrimary.get(), accumulatedFloor.get() + seeded)
            }
            if (result.isNotEmpty()) scope.send(result)
        }

        emitProgressive()

        val primaryJob = scope.launch {
            // A failed primary search leaves the primary list empty and skips this emission.
            runCatching {
                streamRepository.searchPrimary(q, type)
            }.onSuccess { found ->
                synchronized(primaryLock) { accumulatedPrimary.set(found) }
                emitProgressive()
            }
        }
        val floorJob = scope.launch {
            val built = streamRepository.search(q, type)
            accumulatedFloor.set(built)
            emitProgressive()
        }
        primaryJob.join()
        floorJob.join()

        val primary = accumulatedPrimary.get()
        // The correction retry runs only when the primary search found nothing and the query has
        // at least four characters.
        if (primary.isEmpty() && q.length >= 4) {
            val generic = accumulatedFloor.get()
            val fallbackSeenTitles = buildList {
                addAll(streamRepository.catalogCache.map { it.meta.name })
                addAll(generic.map { it.meta.name })
                addAll(seeded.map { it.meta.name })
                addAll(streamRepository.searchQueryCache.values.flatMap { it.results.map { r -> r.meta.name } })
            }
            // Retry the primary search with a spelling correction taken from known titles
            SearchSupport.correctionCandidate(q, fallbackSeenTitles)?.let { suggestion ->
                val corrected = try {
                    streamRepository.searchPrimary(suggestion, type)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList<CachedMeta>()
                }
                if (corrected.isNotEmpty()) {
                    synchronized(primaryLock) { accumulatedPrimary.set(corrected) }
                }
            }
        }

        // Seeded cache results are left out here and are used only when this ranking comes out
        // empty.
        var final = synchronized(primaryLock) { ranked(accumulatedPrimary.get(), accumulatedFloor.get()) }

        if (final.isEmpty() && seeded.isNotEmpty()) {
            final = SearchSupport.rank(seeded, q) { addonRankFor(it) }
        } else if (final.isNotEmpty()) {
            if (streamRepository.settings.mdblistApiKey != null) {
                // Each of the first 20 entries gets the enriched meta at the same index, and later
                // entries are left unchanged.
                val enriched = streamRepository.enrichPreviewsWithMdb(final.take(20).map { it.meta }, 20)
                final = final.mapIndexed { index, meta ->
                    if (index < 20) meta.copy(meta = enriched[index]) else meta
                }
            }
            val key = normalizedQueryKey()
            streamRepository.searchQueryCache[key] = SearchSupport.QueryCacheEntry(
                scope = addonsKey,
                typeKey = typeKey,
                query = SearchSupport.normalize(q),
                storedAtMs = System.currentTimeMillis(),
                results = final
            )
            // Evict the oldest entries until at most 50 remain
            while (streamRepository.searchQueryCache.size > 50) {
                val oldest = streamRepository.searchQueryCache.values.minByOrNull { it.storedAtMs } ?: break
                // The key is rebuilt in the same format that normalizedQueryKey uses, so it
                // matches the key the entry was stored under.
                streamRepository.searchQueryCache.remove("${oldest.scope}|${oldest.typeKey}|${oldest.query}")
            }
        }

        // The settled result is recorded even when it is empty or was taken from the seeded cache.
        streamRepository.warmSearchSettled(normalizedQueryKey(), final)
        scope.send(final)
    }
}
