/*
 * Helpers for live channels: they tag catalogs as live by marker words, pick a resource type,
 * check stream URLs by parsing them with OkHttp, and build the failure message shown to the user.
 */
package com.zenmelix.app.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal const val LIVE_SOURCE_RESOLUTION_TIMEOUT_MS = 65_000L

internal fun isLiveCatalog(type: String, id: String, name: String): Boolean {
    // Markers match whole words only: "liveTV" becomes "live tv" and matches, but "TVShows" stays
    // "tvshows" and does not.
    val markers = setOf("tv", "live", "iptv", "channel", "channels")

    // Splits camelCase and punctuation into lowercase words and looks for any marker word.
    fun hasMarker(value: String): Boolean =
        value.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
            .lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.isNotBlank() }
            .any { it in markers }

    // A marker in any one of the three fields is enough.
    return hasMarker(type) || hasMarker(id) || hasMarker(name)
}

/**
 * A blank meta type such as " " falls back to the catalog type.
 */
internal fun liveResourceType(metaType: String, catalogType: String): String =
    metaType.takeUnless { it.isBlank() } ?: catalogType

/**
 * Any URL that OkHttp parses as http or https counts as playable; no network check happens.
 */
internal fun isPlayableLiveStreamUrl(url: String): Boolean = url.toHttpUrlOrNull() != null

/**
 * An unparseable URL has a null host, and the null-safe equals then returns false.
 */
internal fun isUnseekableStreamUrl(url: String): Boolean =
    url.toHttpUrlOrNull()?.host.equals("video-downloads.googleusercontent.com", ignoreCase = true)

internal fun liveResolutionFailureMessage(channelName: String): String =
    "Couldn't load \"$channelName\". The source may be unavailable; please retry."
