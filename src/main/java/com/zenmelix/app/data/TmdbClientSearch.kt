/*
 * Runs a TMDB multi-search for a trimmed query and turns the first page's movie and TV hits into
 * MetaPreview cards. The work runs on the IO dispatcher. The fetch and the parse each have their
 * own try block, so a request error and a malformed body both end in an empty list, while
 * coroutine cancellation is rethrown. Each hit must pass checks on media type, id and title before
 * its fields are mapped.
 */
package com.zenmelix.app.data

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** TMDB multi-search (movies and TV, first 20 hits) as previews with ids "tmdb:<media_type>:<id>". Empty on failure. */
suspend fun TmdbClient.search(apiKey: String, query: String): List<MetaPreview> = withContext(Dispatchers.IO) {
    // No request is made for a blank key or a query shorter than two characters after trimming;
    // for example, " a " trims to "a" and returns nothing.
    if (apiKey.isBlank() || query.trim().length < 2) return@withContext emptyList()
    val body = try {
        // The query is trimmed before form encoding, so the text sent matches what passed the
        // length check; spaces become "+".
        val q = URLEncoder.encode(query.trim(), "UTF-8")
        BoundedHttp.get(
            TmdbClient.authed("https://api.themoviedb.org/3/search/multi?api_key=$apiKey&query=$q&page=1&include_adult=false", apiKey),
            TmdbClient.authHeaders(apiKey),
        )
    } catch (e: CancellationException) { throw e } catch (e: Exception) { return@withContext emptyList() }
    // A body that isn't a JSON object, or a result element that isn't an object, throws here and
    // falls to the final catch.
    try {
        val root = TmdbClient.json.parseToJsonElement(body).jsonObject
        // A missing or non-array "results" field gives an empty list.
        val results = root["results"] as? JsonArray ?: return@withContext emptyList()
        // The cap of 20 applies before filtering, so dropped entries leave fewer than 20 previews.
        results.take(20).mapNotNull { el ->
            val o = el.jsonObject
            val mediaType = o["media_type"]?.jsonPrimitive?.content
            // Other media types, such as people, and entries without a type are skipped.
            if (mediaType != "movie" && mediaType != "tv") return@mapNotNull null
            // The id must parse as an Int, giving ids like "tmdb:movie:550".
            val id = o["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@mapNotNull null
            // Movies carry "title" and TV carries "name"; an entry with neither is dropped.
            val title = o["title"]?.jsonPrimitive?.contentOrNull
                ?: o["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val poster = o["poster_path"]?.jsonPrimitive?.contentOrNull?.let { "https://image.tmdb.org/t/p/w342$it" }
            val backdrop = o["backdrop_path"]?.jsonPrimitive?.contentOrNull?.let { "https://image.tmdb.org/t/p/w780$it" }
            val date = o["release_date"]?.jsonPrimitive?.contentOrNull
                ?: o["first_air_date"]?.jsonPrimitive?.contentOrNull
            // A missing or non-numeric rating becomes 0.0, which later gives a null imdbRating;
            // 7.456 formats as "7.5", with a dot because of Locale.US.
            val rating = o["vote_average"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
            // TMDB's "tv" is reported as "series".
            val type = if (mediaType == "movie") "movie" else "series"
            // releaseInfo keeps a year only when at least four characters exist: "2019-05-01"
            // gives "2019", and a shorter date gives null.
            MetaPreview(
                id = "tmdb:$mediaType:$id",
                type = type,
                name = title,
                poster = poster,
                background = backdrop,
                description = o["overview"]?.jsonPrimitive?.contentOrNull,
                releaseInfo = date?.take(4)?.takeIf { y -> y.length == 4 },
                imdbRating = if (rating > 0) String.format(Locale.US, "%.1f", rating) else null,
                popularity = o["popularity"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
            )
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
}
