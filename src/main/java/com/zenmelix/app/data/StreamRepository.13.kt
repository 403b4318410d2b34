package com.zenmelix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class StreamRepository(
    val settings: SettingsStore,
) {

    companion object

    // Related content: TMDB suggestions first, then addon sections, then the fallback builder.
    suspend fun getRelated(type: String, id: String, hintBaseUrl: String): List<RelatedSection> = withContext(Dispatchers.IO) {
        val canonicalId = canonicalMetaId(type, id, hintBaseUrl)
        val metaAddons = metaAddonsFor(type, hintBaseUrl)

        // ── 1. TMDB "more like this" ─────────────────────────────────────────
        val tmdbApiKey = settings.tmdbApiKey
        if (tmdbApiKey != null) {
            // An unfetchable detail skips TMDB rather than failing the call.
            val detail = runCatching {
                getMetaFromAny(hintBaseUrl, type, canonicalId)
            }.getOrNull()
            if (detail != null) {
                // Drops the title itself under both canonical and original id; a TMDB error
                // becomes an empty list and falls through to the addons.
                val tmdbItems = runCatching { TmdbClient.moreLikeThis(tmdbApiKey, detail) }
                    .getOrElse { emptyList() }
                    .filter { it.id != canonicalId && it.id != id }
                    .distinctBy { it.id }
                if (tmdbItems.isNotEmpty()) {
                    // The first non-empty source wins; sections from different sources are never
                    // merged.
                    return@withContext listOf(
                        RelatedSection(sectionId = "tmdb_more_like_this", title = "More like this", items = tmdbItems),
                    )
                }
            }
        }

        // ── 2. Addon "related" / "more like this" ────────────────────────────
        for (addon in metaAddons) {
            // A slow addon yields null after 15 s, same as a failure, so the loop moves on to the
            // next addon.
            val sections = withTimeoutOrNull(15_000L) {
                runCatching { fetchAddonSections(addon, type, canonicalId) }.getOrNull()
            }
            if (!sections.isNullOrEmpty()) return@withContext sections
        }

        // ── 3. Fallback ──────────────────────────────────────────────────────
        buildRelatedFallback(type, canonicalId, hintBaseUrl, metaAddons)
    }
}
