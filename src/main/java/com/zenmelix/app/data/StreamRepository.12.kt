package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class StreamRepository(
    private val repoScope: CoroutineScope,
) {
    companion object

    suspend fun streamAddons(): List<InstalledAddon> = withContext(Dispatchers.IO) {
        enabledAddons().filter { it.hasStream }
    }

    suspend fun plavioMetaBaseUrl(): String? = withContext(Dispatchers.IO) {
        enabledAddons().firstOrNull { isPlavioMeta(it) }?.baseUrl
    }

    suspend fun plavioHdBaseUrl(): String? = withContext(Dispatchers.IO) {
        // The configured door wins over discovery among the installed addons.
        AppConfig.current().plaviohdDoor?.let { return@withContext it }
        val addons = enabledAddons()
        // An exact addon id match is preferred over a match on the host.
        addons.firstOrNull { it.id == "community.plaviohd" }?.baseUrl
            ?: addons.firstOrNull { it.baseUrl.toHttpUrlOrNull()?.host == "hd.plavio.site" }?.baseUrl
    }

    /**
     * Warm the Plavio sources cache for the targets of a settled search.
     * Fire-and-forget on the repo scope so none of the prewarm work blocks the UI.
     */
    fun warmSearchSettled(queryKey: String, results: List<CachedMeta>) {
        if (!AppConfig.warmTriggersEnabled()) return
        val targets = com.zenmelix.app.data.WarmSupport.selectSearchTargets(results)
        if (targets.isEmpty()) return
        repoScope.launch {
            // The query is claimed only after a base URL is found, so a search seen while none is
            // available can still be warmed by a later call.
            val base = plavioHdBaseUrl() ?: return@launch
            // Warm each query at most once.
            if (!PlavioWarm.claimQuery(queryKey)) return@launch
            for (target in targets) {
                PlavioWarm.warm(base, target)
            }
        }
    }

    /**
     * Warm the Plavio cache for a single title. Returns immediately; the work
     * runs on the repo scope.
     */
    fun warmDetailTitle(type: String, imdbId: String?, season: Int? = null, episode: Int? = null) {
        if (!AppConfig.warmTriggersEnabled()) return
        val target = com.zenmelix.app.data.WarmSupport.target(type, imdbId, season, episode) ?: return
        repoScope.launch {
            val base = plavioHdBaseUrl() ?: return@launch
            PlavioWarm.warm(base, target)
        }
    }

    // Enabled meta addons in rank order.
    internal suspend fun metaAddonsByRank(): List<InstalledAddon> {
        return enabledAddons()
            .filter { it.hasMeta }
            .sortedWith(
                compareBy<InstalledAddon> { if (isPlavioMeta(it)) 0 else 1 }
                    .thenBy { it.name }
            )
    }

    /**
     * Numeric TMDB id of a "tmdb:", "tmdb:movie:" or "tmdb:tv:" id, or null.
     */
    private fun parseTmdbNumericId(id: String): Int? {
        if (!id.startsWith("tmdb:")) return null
        // Each prefix is dropped only if present, so "tmdb:1399" and "tmdb:tv:1399" both give
        // 1399, and "tmdb:movie:603" gives 603.
        return id.removePrefix("tmdb:").removePrefix("movie:").removePrefix("tv:").toIntOrNull()
    }

    /**
     * Resolve a TMDB-only id (e.g. "tmdb:1399" or "tmdb:movie:603") to its real
     * IMDb id by fetching its meta. Returns the original id unchanged if it's
     * already an IMDb id ("tt...") or can't be resolved — callers must tolerate
     * a non-IMDb result.
     */
    private suspend fun canonicalMetaId(type: String, id: String, hintBaseUrl: String?): String {
        if (id.startsWith("tt")) return id
        val tmdbId = parseTmdbNumericId(id) ?: return id
        // Any failure of the fetch, like a missing meta, yields the original id.
        val meta = runCatching {
            getMetaFromAny(hintBaseUrl, type, "tmdb:$tmdbId")
        }.getOrNull() ?: return id
        // Checked in order: the meta's own id, then imdbId, then defaultVideoId. Each counts only
        // if it starts with "tt"; otherwise the original id comes back.
        return meta.id.takeIf { it.startsWith("tt") }
            ?: meta.imdbId?.takeIf { it.startsWith("tt") }
            ?: meta.defaultVideoId?.takeIf { it.startsWith("tt") }
            ?: id
    }

}
