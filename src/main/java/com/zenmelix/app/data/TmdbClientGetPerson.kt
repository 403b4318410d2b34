/*
 * Loads a TMDB person and their combined credits with two sequential requests and builds a
 * PersonDetail from them. The first response supplies the name and profile photo, and without a
 * name the result is null. Each entry in the second response's cast array becomes a preview,
 * sorted into movie and TV lists capped at 20 each. Any exception other than cancellation becomes
 * null.
 */
package com.zenmelix.app.data

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Invoked by [TmdbClient.getPerson]. Swallows every failure (bad network,
 * missing person, malformed response) into `null`.
 */
internal suspend fun tmdbPerson(apiKey: String, personId: Int): PersonDetail? {
    // Non-positive ids return null before any request is made.
    if (apiKey.isBlank() || personId <= 0) return null
    return try {
        val personUrl = "https://api.themoviedb.org/3/person/$personId?api_key=$apiKey"
        val personBody = BoundedHttp.get(TmdbClient.authed(personUrl, apiKey), TmdbClient.authHeaders(apiKey))
        val person = TmdbClient.json.parseToJsonElement(personBody).jsonObject
        val name = person["name"]?.jsonPrimitive?.content ?: return null
        val profile = person["profile_path"]?.jsonPrimitive?.contentOrNull
            ?.let { "https://image.tmdb.org/t/p/w185$it" }

        val creditsUrl = "https://api.themoviedb.org/3/person/$personId/combined_credits?api_key=$apiKey"
        val creditsBody = BoundedHttp.get(TmdbClient.authed(creditsUrl, apiKey), TmdbClient.authHeaders(apiKey))
        // When there is no cast array, the person is still returned, with empty credit lists.
        val cast = TmdbClient.json.parseToJsonElement(creditsBody).jsonObject["cast"]?.jsonArray
            ?: return PersonDetail(personId, name, profile, emptyList(), emptyList())

        val movies = mutableListOf<MetaPreview>()
        val tv = mutableListOf<MetaPreview>()
        cast.forEach { el ->
            val obj = el.jsonObject
            // An entry is skipped if it lacks a media type or a numeric id, or has neither a title
            // nor a name.
            val mediaType = obj["media_type"]?.jsonPrimitive?.content ?: return@forEach
            val id = obj["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@forEach
            val title = obj["title"]?.jsonPrimitive?.content
                ?: obj["name"]?.jsonPrimitive?.content
                ?: return@forEach
            val poster = obj["poster_path"]?.jsonPrimitive?.contentOrNull
                ?.let { "https://image.tmdb.org/t/p/w342$it" }
            // Any media type other than "movie" maps to "series"; for example, "tv" with id 5
            // gives "tmdb:tv:5".
            val preview = MetaPreview(
                id = "tmdb:$mediaType:$id",
                type = if (mediaType == "movie") "movie" else "series",
                name = title,
                poster = poster
            )
            if (mediaType == "movie") movies += preview else tv += preview
        }
        // take(20) keeps the first 20 entries in response order.
        PersonDetail(personId, name, profile, movies.take(20), tv.take(20))
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of turning into
        // null.
        throw ce
    } catch (e: Exception) {
        null
    }
}
