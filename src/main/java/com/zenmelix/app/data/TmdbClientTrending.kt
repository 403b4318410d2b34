/*
 * Fetches the weekly trending titles from TMDB and turns each movie or TV entry into a
 * MetaPreview, stopping once the limit is reached. A blank key or any failure other than
 * cancellation yields an empty list.
 */
package com.zenmelix.app.data

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun trendingFromTmdb(apiKey: String, limit: Int): List<MetaPreview> {
    if (apiKey.isBlank()) return emptyList()
    try {
        val url = TmdbClient.authed(
            "https://api.themoviedb.org/3/trending/all/week?api_key=$apiKey&language=en-US&page=1",
            apiKey,
        )
        val body = BoundedHttp.get(url, TmdbClient.authHeaders(apiKey))
        // A response without a "results" array yields an empty list rather than an error.
        val results = TmdbClient.json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
            ?: return emptyList()
        val out = mutableListOf<MetaPreview>()
        for (r in results) {
            val o = r.jsonObject
            val mediaType = o["media_type"]?.jsonPrimitive?.content ?: continue
            // Entries of any other media type, such as people, are skipped.
            if (mediaType !in listOf("movie", "tv")) continue
            val tmdbId = o["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: continue
            // Movies carry "title" and TV shows carry "name"; an entry with neither is dropped.
            val title = o["title"]?.jsonPrimitive?.content
                ?: o["name"]?.jsonPrimitive?.content ?: continue
            val poster = o["poster_path"]?.jsonPrimitive?.contentOrNull?.let { "https://image.tmdb.org/t/p/w342$it" }
            val backdrop = o["backdrop_path"]?.jsonPrimitive?.contentOrNull?.let { "https://image.tmdb.org/t/p/w780$it" }
            val date = o["release_date"]?.jsonPrimitive?.content
                ?: o["first_air_date"]?.jsonPrimitive?.content
            // The year is the first four characters of the date, so "2023-05-19" gives "2023"; a
            // missing or non-numeric date leaves it null.
            val year = date?.take(4)?.toIntOrNull()?.toString()
            out.add(
                MetaPreview(
                    id = "tmdb:$mediaType:$tmdbId",
                    type = if (mediaType == "movie") "movie" else "series",
                    name = title,
                    poster = poster,
                    background = backdrop,
                    releaseInfo = year,
                ),
            )
            // The check runs after adding, so a limit of zero or less still returns one item.
            if (out.size >= limit) break
        }
        return out
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting an empty list.
        throw e
    } catch (e: Exception) {
        return emptyList()
    }
}
