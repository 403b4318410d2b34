/*
 * Turns loose type and id strings into validated warm targets, builds warm request URLs from them,
 * and picks a small deduplicated set from search results. Every target passes through target, so
 * key and warmUrl only ever see "movie" or "series" and a lowercase id matching tt plus digits.
 */
package com.zenmelix.app.data

/** Pure helpers for warm hints of movies and series. */
object WarmSupport {
    const val PLAVIOHD_MANIFEST_ID: String = "community.plaviohd"
    const val SEARCH_WARM_LIMIT: Int = 5

    private val imdbIdPattern = Regex("^tt\\d+$")

    data class WarmTarget(
        val type: String,
        val imdbId: String,
        val season: Int? = null,
        val episode: Int? = null,
    ) {
        // A series without season or episode keys as 1 and 1, so target("tv", "TT1") gives
        // "series|tt1|1|1"; movies always use 0 and 0.
        val key: String
            get() = "$type|$imdbId|${if (type == "series") season ?: 1 else 0}|${if (type == "series") episode ?: 1 else 0}"
    }

    fun warmType(type: String?): String? = when (type?.trim()?.lowercase()) {
        "movie" -> "movie"
        "series", "tv" -> "series"
        else -> null
    }

    fun target(type: String?, imdbId: String?, season: Int? = null, episode: Int? = null): WarmTarget? {
        val warmType = warmType(type) ?: return null
        val id = imdbId?.trim()?.lowercase()?.takeIf { imdbIdPattern.matches(it) } ?: return null
        val safeSeason = season?.takeIf { it > 0 }
        val safeEpisode = episode?.takeIf { it > 0 }
        // Season and episode are kept only together, both positive, and only for series; otherwise
        // both are dropped.
        return if (warmType == "series" && safeSeason != null && safeEpisode != null) WarmTarget(warmType, id, safeSeason, safeEpisode) else WarmTarget(warmType, id)
    }

    fun warmUrl(baseUrl: String, target: WarmTarget): String {
        val base = baseUrl.trim().trimEnd('/')
        val path = "$base/warm/${target.type}/${target.imdbId}.json"
        // The query is added only when both are set.
        return if (target.season != null && target.episode != null) "$path?season=${target.season}&episode=${target.episode}" else path
    }

    fun selectSearchTargets(results: List<CachedMeta>, limit: Int = SEARCH_WARM_LIMIT): List<WarmTarget> {
        if (limit <= 0) return emptyList()
        val selected = ArrayList<WarmTarget>(limit)
        val seen = HashSet<String>()
        for (cached in results) {
            val warm = target(cached.meta.type, cached.meta.id) ?: continue
            // Deduplicates by id alone, so the first result for each id wins.
            if (!seen.add(warm.imdbId)) continue
            selected.add(warm)
            if (selected.size >= limit) break
        }
        return selected
    }
}
