package com.zenmelix.app.data

/**
 * Resolve metadata for (type,id) from any installed addon.
 * Order: DB meta cache (if usable) → addon HTTP → stale/partial cache as last resort.
 */
internal suspend fun StreamRepository.fetchMetaFromAny(type: String, id: String, hintBaseUrl: String? = null,
    requireVideos: Boolean = true): MetaDetail? {
    val cached = runCatching { db.metaCacheDao().get(type, id) }.getOrNull()
    val cd = cached?.let { decodeMetaCacheRow(it) }

    // Cached row is used when it decodes and, for series that must list episodes, has videos.
    if (cached != null && cd != null) {
        // Movies, and series when videos aren't required, can use a row without videos.
        if (!requireVideos || type != "series" || cd.videos.isNotEmpty()) {
            // Freshness window: series rows stay fresh for 24 h (86,400,000 ms), everything else
            // for 7 days (604,800,000 ms).
            val maxAge = if (type == "series") 24 * 3600_000L else 7 * 24 * 3600_000L
            if (System.currentTimeMillis() - cached.fetchedAt < maxAge) {
                // Cast entries without photos get filled in from TMDB; a changed result is written back.
                val needPersonHydration = cd.cast.any { it.photo.isNullOrBlank() }
                val hydratedFromTmdb = if (needPersonHydration) enrichFromTmdb(cd) else cd
                // Written back only when hydration changed something, keeping the row's serving
                // addon.
                if (hydratedFromTmdb != cd) writeMetaCacheRow(type, id, hydratedFromTmdb, cached.servedByAddonId)
                return hydratedFromTmdb
            } else {
                // A stale row is still returned at once, while a refresh runs in the background.
                refreshMetaCacheInBackground(hintBaseUrl, type, id, requireVideos)
                return cd
            }
        }
    }

    // No usable cache: ask the addons, falling back to whatever the cache decoded to.
    val (m, fetchedFromAddon) = fetchMetaFromAddons(hintBaseUrl, type, id, requireVideos) ?: return cd
    
    writeMetaCacheRow(type, id, m, fetchedFromAddon)
    
    return m
}
