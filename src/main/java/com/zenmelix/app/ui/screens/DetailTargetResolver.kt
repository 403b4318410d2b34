/*
 * Picks the addon, type and id for a detail screen: ids matching tmdb:(movie|tv|series):digits go
 * to a fixed addon, and others keep the caller's addon with a normalized type.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository

fun parseTmdbReference(metaId: String, type: String): TmdbReference? {
    val match = Regex("^tmdb:(movie|tv|series):([0-9]+)$", RegexOption.IGNORE_CASE).matchEntire(metaId.trim())
        ?: return null
    val mediaType = match.groupValues[1].lowercase()
    // Case is ignored, so "TMDB:Series:42" yields "tv" and "42".
    return TmdbReference(if (mediaType == "movie") "movie" else "tv", match.groupValues[2])
}

fun normalizeDetailType(type: String): String {
    return if (type.equals("tv", true)) "series" else type.lowercase()
}

suspend fun resolveDetailTarget(
    repository: StreamRepository,
    addonId: String,
    type: String,
    metaId: String
): DetailTarget {
    parseTmdbReference(metaId, type)?.let { ref ->
        return DetailTarget("community.plaviometa", if (ref.mediaType == "movie") "movie" else "series", metaId)
    }
    return DetailTarget(addonId, normalizeDetailType(type), metaId)
}
