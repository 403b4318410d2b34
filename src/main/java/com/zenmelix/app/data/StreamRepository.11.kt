package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.ConcurrentHashMap

class StreamRepository(
    private val api: StremioApi,
    private val plavioCatalogApi: PlavioCatalogApi,
    private val cloudStream: CloudStreamRepository,
    private val localStream: LocalStreamRepository,
    private val logoApi: AppLogoApi,
    private val settings: SettingsStore,
    private val db: AppDatabase,
) {
    companion object

    /** TMDb enrichment when enabled, a TMDb key is set and the selected sets allow it; falls back to [meta] on failure. */
    private suspend fun enrichFromTmdb(meta: MetaDetail): MetaDetail {
        if (!settings.tmdbEnrichmentActive) return meta
        val apiKey = settings.tmdbApiKey ?: return meta
        val toggles = TmdbClient.EnrichToggles(
            artwork = settings.tmdbEnrichArtwork,
            basicInfo = settings.tmdbEnrichBasicInfo,
            details = settings.tmdbEnrichDetails,
            credits = settings.tmdbEnrichCredits,
            companies = settings.tmdbEnrichProductions,
            networks = settings.tmdbEnrichNetworks,
            episodes = settings.tmdbEnrichEpisodes,
        )
        return runCatching { TmdbClient.enrichMeta(apiKey, meta, toggles) }.getOrDefault(meta)
    }

    // Misses are stored as empty ratings so they are not fetched again.
    private val mdbRatingsCache = ConcurrentHashMap<String, MdbListApi.Ratings>()

    suspend fun mdbRatings(imdbId: String): MdbListApi.Ratings? {
        val key = settings.mdblistApiKey ?: return null
        // Ids without the "tt" prefix return null and are never cached.
        if (!imdbId.startsWith("tt")) return null
        // A cached empty Ratings marks an earlier miss or failure. It returns null without another
        // request.
        mdbRatingsCache[imdbId]?.let { return it.takeIf { r -> !r.isEmpty } }
        val ratings = runCatching { MdbListApi(key).ratings(imdbId) }.getOrNull()
        // Failures are cached as empty ratings too, so a failed id is not retried while this
        // repository lives.
        mdbRatingsCache[imdbId] = ratings ?: MdbListApi.Ratings()
        return ratings
    }

    private suspend fun enrichPreviewsWithMdb(
        previews: List<MetaPreview>,
        maxFetches: Int = 24,
    ): List<MetaPreview> {
        if (settings.mdblistApiKey == null) return previews
        val ids = previews.filter { it.imdbRating.isNullOrBlank() && it.id.startsWith("tt") }
        if (ids.isEmpty()) return previews
        val results = coroutineScope {
            // Only the first maxFetches eligible previews are fetched, all at once. The rest keep
            // their blank rating.
            ids.take(maxFetches).map { p ->
                async { p.id to mdbRatings(p.id) }
            }.awaitAll().toMap()
        }
        return previews.map { p ->
            val imdb = results[p.id]?.imdb
            if (p.imdbRating.isNullOrBlank() && imdb != null) {
                // One decimal in the default locale, so 8.14 becomes "8.1".
                p.copy(imdbRating = String.format("%.1f", imdb))
            } else {
                p
            }
        }
    }

    private suspend fun enrichRowsWithMdb(rows: List<CatalogRow>): List<CatalogRow> {
        if (settings.mdblistApiKey == null) return rows
        var budget = 24
        return rows.map { row ->
            if (budget <= 0) return@map row
            val enriched = enrichPreviewsWithMdb(row.items, budget)
            val used = row.items.count { it.imdbRating.isNullOrBlank() && it.id.startsWith("tt") }
            // Every eligible item in the row is charged, capped at 24, even if only `budget` were
            // fetched. The budget can go negative: 24 with 10 eligible leaves 14, then a row with
            // 30 eligible leaves -10, and later rows pass through unchanged.
            budget -= used.coerceAtMost(24)
            row.copy(items = enriched)
        }
    }

    /**
     * Addons allowed to supply metadata for [type] ("movie" / "series"): installed+enabled,
     * declares the `meta` resource, and advertises the type (empty types list = any).
     * Preference order: addon matching [hintBaseUrl] → PlavioMeta → Cinemeta → rest.
     */
    suspend fun metaAddonsFor(type: String, hintBaseUrl: String? = null): List<InstalledAddon> =
        withContext(Dispatchers.IO) {
            // sortedWith is stable, so addons with the same rank keep their enabledAddons order.
            enabledAddons()
                .filter { a ->
                    if (!a.hasMeta) return@filter false
                    val types = addonTypes(a)
                    types.isEmpty() || type in types
                }
                .sortedWith(
                    compareByDescending<InstalledAddon> { a -> a.baseUrl == hintBaseUrl }
                        .thenBy { a -> metaRank(a) },
                )
        }

    /**
     * "movie, series," becomes {movie, series}. Blank entries are dropped, so "" gives an empty
     * set.
     */
    private fun addonTypes(a: InstalledAddon): Set<String> =
        a.types.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /** PlavioMeta (first) → Cinemeta (second) → other meta addons (last). */
    private fun metaRank(a: InstalledAddon): Int = when {
        isPlavioMeta(a) -> 0
        isCinemeta(a) -> 1
        else -> 2
    }

    /**
     * An addonId missing from [enabled] gets index -1 and sorts ahead of known addons with the
     * same preference.
     */
    private fun sortRowsByPreference(
        rows: List<CatalogRow>,
        enabled: Map<String, InstalledAddon>,
    ): List<CatalogRow> {
        // Source preference first, then the addon's position in [enabled].
        return rows.sortedWith(
            compareBy<CatalogRow> { catalogSourcePreference(it, enabled) }
                .thenBy { enabled.keys.indexOf(it.addonId) },
        )
    }

    private fun isPlavioMeta(a: InstalledAddon): Boolean {
        if (a.id.contains("plaviometa", ignoreCase = true)) return true
        if (a.id.contains("plavio.catalogs", ignoreCase = true)) return true
        if (a.baseUrl.contains("plaviometa", ignoreCase = true)) return true
        if (a.baseUrl.contains("meta.plavio.site", ignoreCase = true)) return true
        // Otherwise match the host exactly against the configured PlavioMeta door.
        val host = a.baseUrl.toHttpUrlOrNull()?.host ?: return false
        // If the door URL does not parse, no addon matches by host.
        val door = AppConfig.pmetaDoor().toHttpUrlOrNull()?.host ?: return false
        return host.equals(door, ignoreCase = true)
    }

    private fun isCinemeta(a: InstalledAddon): Boolean =
        a.id.contains("cinemeta", ignoreCase = true) || a.baseUrl.contains("cinemeta", ignoreCase = true)
}
