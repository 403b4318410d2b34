/*
 * Fills gaps in a MetaDetail using one TMDB detail request and, for series, up to six season
 * requests. Each toggle-guarded section reads the parsed root and copies values into a running
 * `out`. Most fields are filled only where the existing value is null, blank or empty, so existing
 * data is kept. Sections run in a fixed order, and each one starts from the `out` left by the
 * previous one. A failed season fetch is skipped on its own, but any other non-cancellation
 * failure discards all enrichment.
 */
package com.zenmelix.app.data

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Enrich [meta] with TMDB data. Any failure other than cancellation returns [meta]
 * unchanged instead of throwing.
 */
internal suspend fun enrichMetaDetail(
    apiKey: String,
    meta: MetaDetail,
    toggles: TmdbClient.EnrichToggles
): MetaDetail {
    // A blank key skips all network work, and a null target from resolveTarget likewise returns
    // meta as is.
    if (apiKey.isBlank()) return meta
    return try {
        val resolved = TmdbClient.resolveTarget(apiKey, meta) ?: return meta
        val type = resolved.tmdbType
        val tmdbId = resolved.tmdbId
        // append_to_response folds credits, images and both kinds of rating into this one request,
        // so later sections read everything from root without extra calls.
        val url =
            "https://api.themoviedb.org/3/$type/$tmdbId?api_key=$apiKey" +
                "&append_to_response=credits,images,release_dates,content_ratings&include_image_language=en,null"

        val body = BoundedHttp.get(TmdbClient.authed(url, apiKey), TmdbClient.authHeaders(apiKey))
        val root = TmdbClient.json.parseToJsonElement(body).jsonObject

        var out = meta

        if (toggles.artwork) {
            val images = root["images"]?.jsonObject
            // Only the first logo entry is used, and the include_image_language filter in the URL
            // limits which languages appear in the list.
            val enLogo = images?.get("logos")?.jsonArray?.firstOrNull()?.jsonObject?.let { TmdbClient.str(it, "file_path") }
            // The top-level backdrop_path is preferred, with the first entry of images.backdrops
            // as the fallback.
            val tmdbBackdrop =
                TmdbClient.str(root, "backdrop_path") ?: images?.get("backdrops")?.jsonArray?.firstOrNull()
                    ?.jsonObject?.let { TmdbClient.str(it, "file_path") }
            out = out.copy(
                logo = out.logo ?: TmdbClient.tmdbImage(enLogo, "w500"),
                background = out.background ?: TmdbClient.tmdbImage(tmdbBackdrop, "w1280")
            )
        }
        if (toggles.basicInfo) {
            // A vote average of 0 or less, or one that does not parse, is treated as unrated. For
            // example, 7.456 formats as "7.5", and Locale.US keeps the decimal separator a dot.
            val voteAvg = root["vote_average"]?.jsonPrimitive?.content?.toDoubleOrNull()
            val tmdbGenres = root["genres"]?.jsonArray?.mapNotNull { TmdbClient.str(it.jsonObject, "name") }.orEmpty()
            out = out.copy(
                description = out.description?.ifBlank { null } ?: TmdbClient.str(root, "overview"),
                genres = out.genres.ifEmpty { tmdbGenres },
                imdbRating = out.imdbRating?.ifBlank { null } ?: if (voteAvg != null && voteAvg > 0) String.format(Locale.US, "%.1f", voteAvg) else null
            )
        }
        if (toggles.details) {
            // Movies carry runtime as a single number, while series carry episode_run_time as an
            // array whose first entry is used.
            val runtimeMinutes = root["runtime"]?.jsonPrimitive?.content?.toIntOrNull()
                ?: root["episode_run_time"]?.jsonArray?.firstOrNull()?.jsonPrimitive?.content?.toIntOrNull()
            val releaseDate = TmdbClient.str(root, "release_date") ?: TmdbClient.str(root, "first_air_date")
            val countryName = root["production_countries"]?.jsonArray?.firstOrNull()?.jsonObject?.let { TmdbClient.str(it, "name") }
            // Only the US entry is considered. For movies the certification comes from that
            // entry's first release date. For series it is the single rating on that entry.
            val cert = if (type == "movie") {
                root["release_dates"]?.jsonObject?.get("results")?.jsonArray
                    ?.firstOrNull { TmdbClient.str(it.jsonObject, "iso_3166_1") == "US" }
                    ?.jsonObject?.get("release_dates")?.jsonArray?.firstOrNull()?.jsonObject
                    ?.let { TmdbClient.str(it, "certification") }
            } else {
                root["content_ratings"]?.jsonObject?.get("results")?.jsonArray
                    ?.firstOrNull { TmdbClient.str(it.jsonObject, "iso_3166_1") == "US" }
                    ?.jsonObject?.let { TmdbClient.str(it, "rating") }
            }
            out = out.copy(
                runtime = out.runtime ?: runtimeMinutes?.let { TmdbClient.formatRuntime(it) },
                releaseInfo = out.releaseInfo?.ifBlank { null } ?: releaseDate?.take(4),
                status = out.status ?: TmdbClient.str(root, "status"),
                country = out.country ?: countryName,
                certification = out.certification ?: cert
            )
        }
        if (toggles.credits) {
            // At most 15 cast entries are read. Entries without a name are dropped, and a missing
            // or non-integer id becomes 0.
            val tmdbCast = root["credits"]?.jsonObject?.get("cast")?.jsonArray?.take(15)?.mapNotNull { el ->
                val p = el.jsonObject
                val name = TmdbClient.str(p, "name") ?: return@mapNotNull null
                CastMember(
                    id = p["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                    name = name,
                    photo = TmdbClient.tmdbImage(TmdbClient.str(p, "profile_path"), "w185"),
                    character = TmdbClient.str(p, "character")
                )
            }.orEmpty()
            // When TMDB returns no usable cast, out.cast stays untouched.
            if (tmdbCast.isNotEmpty()) {
                // With at least five existing members, keep the existing cast and only
                // fill in missing ids, photos and characters from TMDB by name.
                val mergedCast = if (out.cast.isNotEmpty() && out.cast.size >= 5) {
                    // Names are compared ignoring case and the first TMDB match wins, and an
                    // existing id of 0 counts as missing.
                    out.cast.map { c ->
                        val m = tmdbCast.firstOrNull { it.name.equals(c.name, ignoreCase = true) }
                            ?: return@map c
                        c.copy(
                            id = if (c.id == 0) m.id else c.id,
                            photo = c.photo ?: m.photo,
                            character = c.character ?: m.character
                        )
                    }
                } else {
                    // With fewer than five existing members, including none, the TMDB list
                    // replaces the existing cast outright.
                    tmdbCast
                }
                out = out.copy(cast = mergedCast)
            }
        }
        if (toggles.productions) {
            // take(3) runs after mapNotNull, so up to three named companies are joined. production
            // is filled only when null, unlike network below, which is also filled when blank.
            val prodNames = root["production_companies"]?.jsonArray?.mapNotNull {
                TmdbClient.str(it.jsonObject, "name")
            }?.take(3).orEmpty()
            if (prodNames.isNotEmpty() && out.production == null) {
                out = out.copy(production = prodNames.joinToString(", "))
            }
        }
        if (toggles.networks) {
            val networkNames = root["networks"]?.jsonArray?.mapNotNull {
                TmdbClient.str(it.jsonObject, "name")
            }?.take(2).orEmpty()
            if (networkNames.isNotEmpty() && out.network.isNullOrBlank()) {
                out = out.copy(network = networkNames.joinToString(", "))
            }
        }
        if (toggles.episodes && meta.type == "series" && out.videos.isNotEmpty()) {
            // Seasons are listed in order of first appearance and capped at six, so episodes in
            // any further seasons keep their current values.
            val seasons = out.videos.map { it.season }.distinct().take(6)
            var enrichedVideos = out.videos
            for (seasonNum in seasons) {
                // Wrapping the fetch lets one failed or malformed season be skipped, leaving its
                // videos unchanged, without aborting the rest.
                val seasonObj = runCatching {
                    val seasonUrl = "https://api.themoviedb.org/3/tv/$tmdbId/season/$seasonNum?api_key=$apiKey"
                    val seasonBody = BoundedHttp.get(TmdbClient.authed(seasonUrl, apiKey), TmdbClient.authHeaders(apiKey))
                    TmdbClient.json.parseToJsonElement(seasonBody).jsonObject
                }.getOrNull() ?: continue
                val tmdbEpisodes = seasonObj["episodes"]?.jsonArray ?: continue
                // Episodes lacking an integer episode_number are dropped, and if a number repeats,
                // toMap keeps the last one.
                val byEpisodeNumber = tmdbEpisodes.mapNotNull {
                    val ep = it.jsonObject
                    val epNum = ep["episode_number"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@mapNotNull null
                    epNum to ep
                }.toMap()
                enrichedVideos = enrichedVideos.map { video ->
                    if (video.season != seasonNum) return@map video
                    val tmdbEp = byEpisodeNumber[video.episode] ?: return@map video
                    // A title counts as a placeholder only if it is blank or the whole string
                    // matches, e.g. "episode 3". "Episode 3: Pilot" is kept because matches needs
                    // a full match.
                    val isPlaceholderTitle = video.title.isBlank() ||
                        Regex("""(?i)episode\s+\d+""").matches(video.title)
                    video.copy(
                        title = if (isPlaceholderTitle) TmdbClient.str(tmdbEp, "name") ?: video.title else video.title,
                        overview = video.overview?.ifBlank { null } ?: TmdbClient.str(tmdbEp, "overview"),
                        thumbnail = video.thumbnail ?: TmdbClient.tmdbImage(TmdbClient.str(tmdbEp, "still_path"), "w300")
                    )
                }
            }
            // enrichedVideos carries each season's changes into the next loop pass, so all seasons
            // accumulate before this single copy.
            out = out.copy(videos = enrichedVideos)
        }
        out
    } catch (e: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation still propagates instead of being
        // swallowed by the catch below.
        throw e
    } catch (_: Exception) {
        meta
    }
}
