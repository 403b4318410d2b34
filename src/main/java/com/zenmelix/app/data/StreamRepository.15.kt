package com.zenmelix.app.data

import android.content.Context
import com.zenmelix.app.data.db.AppDatabase
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class StreamRepository(context: Context) {

    companion object

    private val db = AppDatabase.getInstance(context)
    /**
     * SupervisorJob keeps one failed refresh from cancelling the other refreshes in this scope.
     */
    private val repoScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Dedup guard: keys ("type|id") of meta-cache refreshes currently running. While a refresh
     * for a key is in flight, another request for the same key is dropped. The key is removed
     * when the refresh ends, whether it succeeded, failed or was cancelled.
     */
    private val metaCacheRefreshInFlight = ConcurrentHashMap.newKeySet<String>()

    /**
     * Walks the ordered list of addons that serve meta for [type] and returns the first meta
     * with a real name, enriched from TMDb, together with the id of the addon that served it.
     * When [requireVideos] is set, a series meta without episodes is not taken as a result.
     * If no addon returns a named meta, the first usable result is returned, or else the first
     * non-null meta of any addon; null when no addon returned meta at all.
     */
    internal suspend fun fetchMetaFromAddons(
        hintBaseUrl: String,
        type: String,
        id: String,
        requireVideos: Boolean,
    ): Pair<MetaDetail, String>? = withContext(Dispatchers.IO) {
        var fallback: MetaDetail? = null
        var fallbackId: String? = null
        var result: Pair<MetaDetail, String>? = null
        for (addon in metaAddonsFor(type, hintBaseUrl)) {
            // Each addon gets at most 15 s; a timeout counts as no meta from that addon.
            val got = withTimeoutOrNull(15_000L) { fetchMetaFromAddon(addon, type, id) } ?: continue
            // The fallback is taken before the usability check, so an episode-less series meta can
            // still be returned when nothing better exists.
            if (fallback == null) {
                fallback = got
                fallbackId = addon.id
            }
            // This is false only for a series with requireVideos set and no videos; every other
            // type always counts as usable.
            val usable = !requireVideos || type != "series" || got.videos.isNotEmpty()
            if (!usable) continue
            // An unnamed usable meta is kept here, but a later named meta still wins through the
            // early return below.
            if (result == null) result = got to addon.id
            // Stop at the first provider that returns a *named* meta (a name that is neither
            // blank nor just the id).
            if (got.name.isNotBlank() && got.name != got.id) {
                val enriched = enrichFromTmdb(got)
                return@withContext enriched to addon.id
            }
        }
        // No named meta found: take the first usable result, else whatever meta any provider
        // gave us.
        val chosen = result
            ?: fallback?.let { it to fallbackId!! }
            ?: return@withContext null
        // The fallback result is enriched from TMDb just like a named one.
        val enriched = enrichFromTmdb(chosen.first)
        enriched to chosen.second
    }

    /**
     * Refreshes one meta-cache row in the background: re-fetches meta from the provider walk and
     * writes it through [writeMetaCacheRow], whose poorer-than-cached rule keeps a weaker result
     * from overwriting a richer cached row. The caller returns immediately. Best-effort: a failed
     * refresh leaves the row untouched.
     */
    internal fun refreshMetaCacheInBackground(hintBaseUrl: String, type: String, id: String, requireVideos: Boolean) {
        val key = "$type|$id"
        // add() is an atomic check-and-insert, so two concurrent callers cannot both launch a
        // refresh for one key.
        if (!metaCacheRefreshInFlight.add(key)) return
        repoScope.launch {
            try {
                val fresh = fetchMetaFromAddons(hintBaseUrl, type, id, requireVideos) ?: return@launch
                writeMetaCacheRow(type, id, fresh.first, fresh.second)
            } catch (ce: CancellationException) {
                // Must stay ahead of the generic catch so that cancelling repoScope ends the
                // refresh instead of being swallowed as an ordinary failure.
                throw ce
            } catch (_: Exception) {
            } finally {
                // This runs in finally because a key left behind would block every later refresh
                // of that row.
                metaCacheRefreshInFlight.remove(key)
            }
        }
    }

    /**
     * True when [detail] is weaker than [existing]: it lacks a real name (blank or just the id)
     * while [existing] has one, it has neither genres nor cast while [existing] has some, or it
     * has no videos while [existing] has them. Otherwise the incoming row is written.
     */
    private fun isPoorerMeta(detail: MetaDetail, existing: MetaDetail): Boolean {
        val detailNamed = detail.name.isNotBlank() && detail.name != detail.id
        val existingNamed = existing.name.isNotBlank() && existing.name != existing.id
        // Any single check is enough: a meta named only by its id is poorer than a named row even
        // when it carries more videos.
        if (!detailNamed && existingNamed) return true
        val detailBare = detail.genres.isEmpty() && detail.cast.isEmpty()
        val existingRich = existing.genres.isNotEmpty() || existing.cast.isNotEmpty()
        if (detailBare && existingRich) return true
        // A row without episodes must not replace a cached row that has them.
        if (detail.videos.isEmpty() && existing.videos.isNotEmpty()) return true
        return false
    }

    internal suspend fun writeMetaCacheRow(type: String, id: String, detail: MetaDetail, servedByAddonId: String) {
        try {
            val dao = db.metaCacheDao()
            val existing = dao.get(type, id)?.let { decodeMetaCacheRow(it) }
            if (existing != null && isPoorerMeta(detail, existing)) return
            // Any failure while decoding, encoding or writing skips this write.
            val encoded = encodeMetaCacheRow(type, id, detail, servedByAddonId)
            dao.upsert(encoded)
            // Bounded eviction: above 5000 rows, drop the oldest down to 4500.
            val total = dao.count()
            // For example, 5003 rows evicts 503, leaving 4500; at exactly 5000 nothing is evicted.
            if (total > 5_000) dao.evictOldest(total - 4_500)
        } catch (_: Throwable) {
            // Best-effort.
        }
    }

}
