package com.zenmelix.app.data

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun StreamRepository.getPersonDetail(personId: Int, name: String? = null): PersonDetail? {
    // A positive id is looked up on TMDB first, then on the meta addons in rank order.
    if (personId > 0) {
        val tmdbKey = settings.tmdbApiKey
        if (tmdbKey != null) {
            val tm = runCatching { TmdbClient.getPerson(tmdbKey, personId) }.getOrNull()
            // An empty TMDB result is skipped so the addons still get a chance.
            if (tm != null && (tm.movies.isNotEmpty() || tm.series.isNotEmpty() || tm.photo != null)) return tm
        }
        for (a in metaAddonsByRank()) {
            // Each addon gets at most 15 s; a timeout or error counts as no result.
            val d = withTimeoutOrNull(15_000) {
                runCatching { api.fetchPerson(a.baseUrl, personId) }.getOrNull()
            }
            if (d != null && (d.movies.isNotEmpty() || d.series.isNotEmpty())) return d
        }
    }
    // Otherwise search the addon catalogs by name and show the matching titles.
    val nm = name?.takeIf { it.isNotBlank() } ?: return null
    val hits = runCatching { searchAll(nm) }.getOrDefault(emptyList())
    if (hits.isEmpty()) return null
    // Deduplicated by id and capped at 40 titles per type.
    val mm = hits.filter { it.meta.type == "movie" }.map { it.meta }.distinctBy { it.id }.take(40)
    val ss = hits.filter { it.meta.type == "series" }.map { it.meta }.distinctBy { it.id }.take(40)
    if (mm.isEmpty() && ss.isEmpty()) return null
    return PersonDetail(id = personId, name = nm, photo = null, movies = mm, series = ss)
}
