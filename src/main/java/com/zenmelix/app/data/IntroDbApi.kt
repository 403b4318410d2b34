package com.zenmelix.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Client for the intro-segment service: where a title's intro, recap, outro and post-credits
 * parts start and end, for the player's skip chips. GET `/segments/{imdbId}.json`, with `season`
 * and `episode` for an episode, answers `{segments: [{type, start_ms, end_ms}]}`.
 */
class IntroDbApi(private val baseUrl: String = BASE_URL) {

    /**
     * The segments of a movie ([isMovie]) or of one episode. An unknown title or episode (404)
     * gives an empty list; any other failure throws, and the caller treats it as no segments.
     * Entries of an unknown type, or that end before they start, are dropped.
     */
    suspend fun fetchSegments(imdbId: String, season: Int, episode: Int, isMovie: Boolean): List<SkipSegment> =
        withContext(Dispatchers.IO) {
            val url = "${baseUrl.trimEnd('/')}/segments/$imdbId.json".toHttpUrl().newBuilder().apply {
                // A movie has no episode coordinates; an episode sends both, even when 0.
                if (!isMovie) {
                    addQueryParameter("season", season.toString())
                    addQueryParameter("episode", episode.toString())
                }
            }.build()
            http.newCall(Request.Builder().url(url).header("Accept", "application/json").build()).execute().use { resp ->
                if (resp.code == 404) return@withContext emptyList()
                if (!resp.isSuccessful) throw java.io.IOException("IntroDB HTTP ${resp.code}")
                parseSegments(resp.body?.string().orEmpty())
            }
        }

    companion object {
        const val HOST = "introdb.zenmelix.example"
        const val BASE_URL = "https://$HOST"

        private val http = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()

        /** Reads `{segments: [...]}`; a segment's type is matched case-insensitively. */
        internal fun parseSegments(json: String): List<SkipSegment> {
            val arr = JSONObject(json).optJSONArray("segments") ?: return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val type = SegmentType.values().firstOrNull { it.name.equals(o.optString("type"), ignoreCase = true) }
                    ?: return@mapNotNull null
                val start = o.optLong("start_ms", -1L)
                val end = o.optLong("end_ms", -1L)
                if (start < 0L || end <= start) null else SkipSegment(type, start, end)
            }.sortedBy { it.startMs }
        }
    }
}
