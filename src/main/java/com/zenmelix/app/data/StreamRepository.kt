package com.zenmelix.app.data

import com.zenmelix.app.data.db.PlaybackState
import org.json.JSONArray
import org.json.JSONObject

/** Encode the whole-series episode list as compact JSON for persistence. Null when empty. */
fun encodeEpisodeIds(videos: List<Video>): String? {
    if (videos.isEmpty()) return null
    val arr = JSONArray()
    videos.forEach { v ->
        arr.put(JSONObject().apply {
            // Short keys keep the stored JSON compact, and decodeEpisodeIds must read the same
            // keys.
            put("i", v.id); put("s", v.season); put("e", v.episode); put("t", v.title)
        })
    }
    return arr.toString()
}

/** Decode a stored episode list back to [Video]s (id + season/episode + title); empty on bad input. */
fun decodeEpisodeIds(json: String?): List<Video> {
    if (json.isNullOrBlank()) return emptyList()
    // Any parse failure yields an empty list rather than throwing.
    return runCatching {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries without an id are dropped. A missing season or episode becomes 0.
            val id = o.optString("i").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Video(id = id, season = o.optInt("s"), episode = o.optInt("e"), title = o.optString("t"))
        }
    }.getOrDefault(emptyList())
}

/**
 * The series key a playback belongs to. Null for movies (no season/episode) or when no series id is known.
 */
fun seriesKeyForPlayback(state: PlaybackState): String? {
    // A row counts as a movie only when both are ≤ 0, so season 1 with episode 0 still gets a key.
    if (state.season <= 0 && state.episode <= 0) return null
    val series = state.imdbId?.takeIf { it.isNotBlank() }
        ?: state.videoId.substringBefore(":").takeIf { it.isNotBlank() && it != state.videoId }
        ?: state.metaId?.takeIf { it.isNotBlank() }
        ?: return null
    return "series|$series"
}
