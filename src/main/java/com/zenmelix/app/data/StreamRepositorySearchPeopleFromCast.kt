package com.zenmelix.app.data

/**
 * People search mined from the cast lists of the user's own catalog matches.
 *
 * Takes the first few catalog results for [q], loads the full metadata of
 * each, and collects cast members whose name contains [q], deduplicated
 * across titles and capped at ten.
 */
internal suspend fun StreamRepository.searchPeopleFromCastBody(q: String): List<CastMember> {
    // Pull a small pool of catalog matches, then enrich each with full cast
    // and dedupe across them.
    val initial = runCatching { searchAll(q) }.getOrElse { emptyList() }
    val haystack = initial.take(6)
    if (haystack.isEmpty()) return emptyList<CastMember>()

    // Insertion order keeps people in catalog-result order, and replacing an entry keeps its
    // original position.
    val harvested = LinkedHashMap<String, CastMember>()

    for (cm in haystack) {
        // A title whose metadata fails to load is skipped rather than ending the search.
        val detail = runCatching {
            getMetaFromAny(cm.addonBaseUrl, cm.meta.type, cm.meta.id)
        }.getOrNull() ?: continue
        for (member in detail.cast) {
            val name = member.name
            if (name.isBlank()) continue
            if (!name.contains(q, ignoreCase = true)) continue
            // Dedupe by id when available, fall back to name.
            val key = if (member.id > 0) "id:${member.id}" else "name:${name.lowercase()}"
            val prev = harvested[key]
            if (prev == null) {
                harvested[key] = member
            } else if (prev.photo.isNullOrBlank() && !member.photo.isNullOrBlank()) {
                // Same person — keep the one with a photo.
                harvested[key] = member
            }
        }
        // Checked only after a whole cast list is read, so the map can pass ten; the final
        // take(10) trims it.
        if (harvested.size >= 10) break
    }

    return harvested.values.take(10)
}
