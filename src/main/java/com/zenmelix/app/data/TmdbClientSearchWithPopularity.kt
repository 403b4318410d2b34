/*
 * Runs the same first-page TMDB multi-search as the preview search, but returns TmdbSearchHit
 * records holding the title, kind, year, popularity and vote figures. The fetch and the parse are
 * guarded separately, and coroutine cancellation is rethrown. No id is read, so a hit carries no
 * TMDB identifier.
 */
package com.zenmelix.app.data

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** First-page TMDB multi-search hits (movies and TV, at most 20) with popularity and vote data. Empty on failure. */
suspend fun TmdbClient.searchWithPopularity(apiKey: String, query: String): List<TmdbClient.TmdbSearchHit> = withContext(Dispatchers.IO) {
    // Blank keys and queries under two trimmed characters return at once, without a request.
    if (apiKey.isBlank() || query.trim().length < 2) return@withContext emptyList()
    val body = try {
        val q = URLEncoder.encode(query.trim(), "UTF-8")
        BoundedHttp.get(
            TmdbClient.authed("https://api.themoviedb.org/3/search/multi?api_key=$apiKey&query=$q&page=1&include_adult=false", apiKey),
            TmdbClient.authHeaders(apiKey),
        )
    } catch (e: CancellationException) { throw e } catch (e: Exception) { return@withContext emptyList() }
    try {
        val root = TmdbClient.json.parseToJsonElement(body).jsonObject
        // A missing or non-array "results" field gives an empty list.
        val results = root["results"] as? JsonArray ?: return@withContext emptyList()
        // At most 20 raw entries are examined, so filtering can leave fewer hits.
        results.take(20).mapNotNull { el ->
            val o = el.jsonObject
            val mediaType = o["media_type"]?.jsonPrimitive?.content
            // Only "movie" and "tv" entries are kept.
            if (mediaType != "movie" && mediaType != "tv") return@mapNotNull null
            // No id check is made here, so entries without an id survive as long as a "title" or
            // "name" exists.
            val title = o["title"]?.jsonPrimitive?.contentOrNull
                ?: o["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // The year is the first four characters parsed as an Int: "1999-03-31" gives 1999, and
            // a non-numeric prefix gives null.
            val date = o["release_date"]?.jsonPrimitive?.contentOrNull
                ?: o["first_air_date"]?.jsonPrimitive?.contentOrNull
            // Missing or unparsable numbers default to 0, so zero can't be told apart from absent;
            // a vote_count written as "12.0" also becomes 0.
            TmdbClient.TmdbSearchHit(
                title = title,
                type = if (mediaType == "movie") "movie" else "series",
                year = date?.take(4)?.toIntOrNull(),
                popularity = o["popularity"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
                voteAverage = o["vote_average"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
                voteCount = o["vote_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            )
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
}
