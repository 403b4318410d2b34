package com.zenmelix.app.data

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Invoked by [TmdbClient.enrichCast]. Fills in missing ids, photos and characters
 * from TMDB's `/credits` endpoint, resolving the TMDB id from [stremioId], and on
 * any failure simply returns [cast] unchanged.
 */
internal suspend fun enrichCast(
    apiKey: String,
    cast: List<CastMember>,
    mediaType: String,
    stremioId: String
): List<CastMember> {
    if (apiKey.isBlank()) return cast
    if (TmdbClient.isFullyEnrichedCast(cast)) return cast
    return try {
        val tmdbType = if (mediaType == "series") "tv" else "movie"
        // Direct path: for "tmdb:<id>" or "tmdb:<type>:<id>" the TMDB id is
        // already in the stremioId, so the /find lookup is skipped.
        val tmdbId = if (stremioId.startsWith("tmdb:")) {
            // Keeps only the text after the last colon, so "tmdb:movie:123" and "tmdb:123" both
            // give 123. A non-numeric id becomes null, and the cast is returned unchanged.
            stremioId.removePrefix("tmdb:").substringAfterLast(":").toIntOrNull()
        } else {
            // Otherwise treat the id as an IMDb id and resolve it via TMDB /find.
            val findUrl = "https://api.themoviedb.org/3/find/$stremioId?api_key=$apiKey&external_source=imdb_id"
            val findBody = BoundedHttp.get(TmdbClient.authed(findUrl, apiKey), TmdbClient.authHeaders(apiKey))
            val find = TmdbClient.json.parseToJsonElement(findBody).jsonObject
            // The key is "tv_results" or "movie_results". Only the first match is used.
            find["${tmdbType}_results"]?.jsonArray
                ?.firstOrNull()?.jsonObject
                ?.get("id")?.jsonPrimitive?.content
                ?.toIntOrNull()
        } ?: return cast

        val creditsUrl = "https://api.themoviedb.org/3/$tmdbType/$tmdbId/credits?api_key=$apiKey"
        val creditsBody = BoundedHttp.get(TmdbClient.authed(creditsUrl, apiKey), TmdbClient.authHeaders(apiKey))
        val creditsCast = TmdbClient.json.parseToJsonElement(creditsBody).jsonObject["cast"]?.jsonArray
            ?: return cast

        val byName = mutableMapOf<String, Triple<Int, String?, String?>>() // name → (id, photo, character)
        val fallback = mutableListOf<CastMember>()
        creditsCast.forEach { el ->
            val obj = el.jsonObject
            val name = obj["name"]?.jsonPrimitive?.content ?: return@forEach
            val id = obj["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            val photo = obj["profile_path"]?.jsonPrimitive?.contentOrNull
                ?.let { "https://image.tmdb.org/t/p/w185$it" }
            val character = obj["character"]?.jsonPrimitive?.content
            // Keys are lowercased so name matching ignores case. A later credit with the same name
            // overwrites an earlier one.
            byName[name.lowercase()] = Triple(id, photo, character)
            // Keeps the first 15 credits in response order. A missing id becomes 0 here.
            if (fallback.size < 15) fallback += CastMember(id, name, photo, character = character)
        }
        // With fewer than five existing entries, prefer TMDB's list.
        if (cast.size < 5 && fallback.isNotEmpty()) return fallback
        // Existing values win; only a zero id or null photo or character is filled. Members with
        // no name match are returned as they are.
        cast.map { member ->
            val (id, photo, character) = byName[member.name.lowercase()] ?: return@map member
            member.copy(
                id = if (member.id == 0) id else member.id,
                photo = member.photo ?: photo,
                character = member.character ?: character
            )
        }
    } catch (ce: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into an unchanged result by the catch
        // below.
        throw ce
    } catch (e: Exception) {
        cast // on any failure keep the original cast.
    }
}
