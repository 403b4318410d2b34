package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class StreamRepository(
    val api: StremioApi
) {
    // Manifests per add-on base URL, paired with the time they were fetched.
    private val manifestCache = ConcurrentHashMap<String, Pair<Long, AddonManifest>>()

    suspend fun searchPrimary(query: String, type: String?): List<CachedMeta> {
        val q = query.trim()
        // Queries under two characters after trimming return empty without any request.
        if (q.length < 2) return emptyList()
        return try {
            // On timeout this yields null, which orEmpty turns into an empty list.
            withTimeoutOrNull(8_000L) {
                val tmdbApiKey = settings.tmdbApiKey?.takeIf { it.isNotBlank() }
                if (tmdbApiKey != null) coroutineScope { searchPrimaryTmdb(tmdbApiKey, q, type) }
                else parsePrimarySearchPayload(BoundedHttp.get(SearchSupport.keylessSearchUrl(q)), type)
            }.orEmpty()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a timed-out or cancelled caller stops, instead of
            // getting an empty list from the generic catch below.
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    // The payload's "tv" type is reported as "series"; a "tv" filter also accepts "series".
    private fun parsePrimarySearchPayload(text: String, type: String?): List<CachedMeta> {
        fun str(obj: JSONObject, key: String): String? =
            if (obj.isNull(key)) null else obj.optString(key).takeUnless { it.isBlank() }

        val array = JSONObject(text).optJSONArray("results") ?: return emptyList()
        val list = ArrayList<CachedMeta>(array.length())
        for (i in 0 until array.length()) {
            // Entries that are not objects or that lack an id are skipped.
            val obj = array.optJSONObject(i) ?: continue
            val id = str(obj, "id") ?: continue
            // A missing type defaults to "movie".
            val metaType = if (str(obj, "type") == "tv") "series" else str(obj, "type") ?: "movie"
            if (type == null || metaType == type || type == "tv" && metaType == "series") {
                val genresArray = obj.optJSONArray("genres")
                val genres = if (genresArray == null) {
                    emptyList()
                } else {
                    buildList {
                        for (j in 0 until genresArray.length()) {
                            genresArray.optString(j).takeUnless { it.isBlank() }?.let { add(it) }
                        }
                    }
                }
                val preview = MetaPreview(
                    id,
                    metaType,
                    str(obj, "name") ?: id,
                    str(obj, "poster"),
                    str(obj, "background"),
                    str(obj, "logo"),
                    str(obj, "description"),
                    str(obj, "releaseInfo") ?: str(obj, "year"),
                    str(obj, "imdbRating"),
                    genres,
                    obj.optDouble("popularity", 0.0)
                )
                list.add(CachedMeta("plavio-primary-search", "Plavio Search", AppConfig.pmetaDoor(), preview))
            }
        }
        return list
    }

    fun searchProgressiveUnion(query: String, type: String? = null): Flow<List<CachedMeta>> = channelFlow {
        send(rankSearchResults(searchPrimary(query, type), query))
    }.flowOn(Dispatchers.IO)

    suspend fun searchAll(query: String, type: String? = null): List<CachedMeta> =
        searchProgressiveUnion(query, type).last()

    suspend fun loadPopularTitles(limit: Int = 10): List<CachedMeta> = withContext(Dispatchers.IO) {
        popularTitles(limit)
    }

    private suspend fun rankSearchResults(results: List<CachedMeta>, query: String): List<CachedMeta> {
        // With fewer than two results, ranking is skipped along with the add-on lookup.
        if (results.size < 2) return results
        val addonRank: Map<String, InstalledAddon> = try {
            enabledAddons().associateBy { it.id }
        } catch (e: Exception) {
            emptyMap()
        }
        return SearchSupport.rank(results, query) { meta ->
            if (SearchSupport.isPrimary(meta)) 0 else addonRank[meta.addonId]?.let { metaRank(it) } ?: 2
        }
    }

    // A cached manifest stays fresh for six hours; if a new fetch fails, the older one (or null) is returned.
    internal suspend fun cachedManifest(baseUrl: String): AddonManifest? {
        val now = System.currentTimeMillis()
        // This is read before refetching so that a failed fetch can still return the older
        // manifest.
        val stale = manifestCache[baseUrl]?.second
        // Six hours is 21,600,000 ms. A fresh entry returns here without a network call.
        manifestCache[baseUrl]?.let { (at, manifest) -> if (now - at < 6 * 60 * 60_000L) return manifest }
        val manifest = try {
            addonRequest { api.fetchManifest(baseUrl) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return stale
        }
        // Only successful fetches are stored. The time recorded is from before the request was
        // made.
        manifestCache[baseUrl] = now to manifest
        return manifest
    }

    suspend fun refreshManifest(baseUrl: String): AddonManifest? {
        // Removing the entry first forces a fetch. If that fetch fails, this returns null because
        // no older copy is left.
        manifestCache.remove(baseUrl)
        return cachedManifest(baseUrl)
    }

    /** Drop the in-memory manifest cache. */
    fun clearManifestCache() {
        manifestCache.clear()
    }

    suspend fun getMeta(baseUrl: String, type: String, id: String): MetaDetail? = withContext(Dispatchers.IO) {
        api.fetchMeta(baseUrl, type, id)?.let { enrichFromTmdb(it) }
    }

}
