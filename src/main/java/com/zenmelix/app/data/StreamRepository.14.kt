package com.zenmelix.app.data

import android.content.Context
import com.zenmelix.app.data.db.InstalledAddon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class StreamRepository(context: Context) {
    companion object

// region Related content
    private suspend fun buildRelatedFallback(
        type: String, id: String, cinemetaBase: String, addons: List<InstalledAddon>,
    ): List<RelatedSection> {
        // "More like this": browse genre catalogs of the installed addons, then a remote genre search.
        val detail = getMetaFromAny(cinemetaBase, type, id) ?: return emptyList()
        val sections = mutableListOf<RelatedSection>()
        val exclude = mutableSetOf(id)
        if (detail.genres.isNotEmpty() && addons.isNotEmpty()) {
            val genre = detail.genres.first()
            val seen = LinkedHashMap<String, MetaPreview>()
            // 1) Genre browse on installed addons.
            for (a in addons.take(2)) {
                // A manifest that fails to load skips that addon instead of failing the whole
                // fallback.
                val manifest = runCatching { cachedManifest(a.baseUrl) }.getOrNull() ?: continue
                val genreCats = manifest.catalogs.filter { c ->
                    c.type == type && c.extra.any { it.equals("genre", true) }
                }.take(2)
                for (cat in genreCats) {
                    // A catalog that takes longer than 15 s is skipped. With at most 2 addons × 2
                    // catalogs, this step can wait up to about 60 s in total.
                    val metas = withTimeoutOrNull(15_000) { buildRelatedMetas(a, type, cat, genre) } ?: continue
                    // putIfAbsent keeps the first copy of each id, and LinkedHashMap keeps
                    // insertion order, so addon results rank ahead of the remote search results.
                    metas.forEach { if (it.id != id) seen.putIfAbsent(it.id, it) }
                }
            }
            // A failed remote search counts as no results.
            runCatching { searchRemote(genre, type) }.getOrDefault(emptyList())
                .forEach { if (it.meta.id != id) seen.putIfAbsent(it.meta.id, it.meta) }
            val genreSet = detail.genres.map { it.lowercase() }.toSet()
            val candidates = seen.values
                .filter { m -> m.genres.isEmpty() || m.genres.any { it.lowercase() in genreSet } }
                .take(20)
            if (candidates.isNotEmpty()) {
                sections += RelatedSection("fallback_similar", "More like this", candidates)
                // Ids shown in "More like this" go into exclude, so the actor section never
                // repeats them.
                candidates.forEach { exclude += it.id }
            }
        }
        // 2) "More from <actor>" from the first named cast member.
        val person = detail.cast.firstOrNull { it.name.isNotBlank() }
            ?: return sections
        val actorMetas = runCatching { searchAll(person.name, type) }.getOrDefault(emptyList())
            .map { it.meta }
            .filter { it.id != id && it.id !in exclude }
            .distinctBy { it.id }
            .take(20)
        if (actorMetas.isNotEmpty()) {
            sections += RelatedSection("fallback_actor", "More from ${person.name}", actorMetas)
        }
        return sections
    }

    suspend fun getPerson(personId: Int, name: String? = null): PersonDetail? =
        withContext(Dispatchers.IO) {
            getPersonDetail(personId, this@StreamRepository, name) }

    suspend fun searchPeople(query: String): List<CastMember> =
        withContext(Dispatchers.IO) { searchPeopleBody(query, this@StreamRepository) }
    private suspend fun searchPeopleFromCast(q: String): List<CastMember> =
        withContext(Dispatchers.IO) { searchPeopleFromCastBody(q, this@StreamRepository) }

    /** Looks up meta for [id] of [type] across addons.
     *  @param requireVideos when true, a meta with videos is asked for. */
    suspend fun getMetaFromAny(
        hintBaseUrl: String,
        type: String,
        id: String,
        requireVideos: Boolean = false,
    ): MetaDetail? =
        withContext(Dispatchers.IO) { fetchMetaFromAny(requireVideos, type, this@StreamRepository, id, hintBaseUrl) }
// endregion
}
