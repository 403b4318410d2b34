/*
 * Talks to the TMDB v3 REST API for a Stremio-style media app: it maps a Stremio meta to a TMDB
 * id, fills in cast photos and person ids, runs searches, builds trending and "More Like This"
 * tiles, and merges TMDB popularity into existing previews. Every request builds its URL with an
 * api_key parameter, then passes it through authed together with authHeaders, so bearer tokens go
 * in the header instead of the query. resolveTarget is the shared entry point: enrichCast and
 * moreLikeThis call it first, and it keeps successful lookups in targetCache. The methods that
 * check the key return their input or an empty result when the key is empty.
 */
package com.zenmelix.app.data

import java.net.URLEncoder
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Direct TMDB v3 client used for metadata enrichment, and the optional "More Like This" row.
 * Strictly opt-in: every method no-ops without a non-blank API key. No key ⇒ no request, no row.
 */
object TmdbClient {

    /**
     * Root of every v3 endpoint. moreLikeThis writes the same prefix out as a literal.
     */
    private const val BASE = "https://api.themoviedb.org/3"
    /**
     * Fixed w185 size prefix used only for cast profile photos in enrichCast. Other images go
     * through tmdbImage with an explicit size.
     */
    private const val IMG_BASE = "https://image.tmdb.org/t/p/w185"

    /**
     * ignoreUnknownKeys lets the parsers read only the fields they need. All parsing here walks
     * JsonObject trees by hand instead of decoding into classes.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * Caches only successful resolutions; a null result is never stored, so failed lookups are
     * retried on every call. Nothing in this object removes entries.
     */
    private val targetCache = ConcurrentHashMap<String, TmdbTarget>()

    /**
     * JWTs and long keys are TMDB read access tokens rather than v3 api keys.
     */
    private fun isBearerKey(apiKey: String): Boolean =
        apiKey.startsWith("eyJ") || apiKey.length > 40

    /**
     * Bearer tokens travel in the Authorization header, so the api_key query
     * parameter is stripped from the URL for them; v3 keys keep it.
     */
    internal fun authed(url: String, apiKey: String): String {
        // A v3 key stays in the query string untouched.
        if (!isBearerKey(apiKey)) return url
        // The first replace covers api_key followed by more parameters, and the second covers it
        // as the only parameter. For example, "/search/multi?api_key=K&query=x" becomes
        // "/search/multi?query=x", and "/configuration?api_key=K" becomes "/configuration".
        return url
            .replace("api_key=$apiKey&", "")
            .replace("?api_key=$apiKey", "")
    }

    /**
     * Pairs with authed: the same isBearerKey test decides both, so a bearer token is never left
     * without its Authorization header.
     */
    internal fun authHeaders(apiKey: String): Map<String, String> =
        if (isBearerKey(apiKey)) {
            mapOf("Accept" to "application/json", "Authorization" to "Bearer $apiKey")
        } else {
            mapOf("Accept" to "application/json")
        }

    // - Connection validation --------------------------------------------

    /** GET /configuration — cheap authenticated ping. */
    suspend fun validateKey(apiKey: String): Boolean = withContext(Dispatchers.IO) {
        // /configuration is used only as a cheap authenticated request.
        val url = authed("$BASE/configuration?api_key=$apiKey", apiKey)
        BoundedHttp.get(url, authHeaders(apiKey))
        // Reaching this line means BoundedHttp.get returned, so the result is true whenever the
        // request completes. Nothing here inspects the response body.
        true
    }

    // - Cast enrichment ----------------------------------------------------
    // Pass-through when every row has photo + id.
    internal fun isFullyEnrichedCast(cast: List<CastMember>): Boolean =
        cast.isNotEmpty() && cast.all { it.photo != null && it.id > 0 }

    /**
     * Returns a copy of cast in which each member whose name matched gets a TMDB person id and
     * profile photo. Unmatched members keep their original values, and list order is preserved.
     */
    suspend fun enrichCast(
        apiKey: String,
        stremioId: String,
        mediaType: String, // Stremio: "movie" | "series"
        cast: List<CastMember>,
    ): List<CastMember> = withContext(Dispatchers.IO) {
        // Two cases skip all network work: an empty key, or a list in which every member already
        // has a photo and a positive id. An empty cast does not count as fully enriched.
        if (apiKey.isEmpty() || isFullyEnrichedCast(cast)) return@withContext cast
        // TMDB path segment used when resolveTarget finds nothing to override it.
        val tmdbType = if (mediaType == "series") "tv" else "movie"

        // Resolve a TMDB id from the Stremio id (tmdb: ids or IMDb tt links).
        val resolved = resolveTarget(apiKey, MetaDetail(
            id = stremioId,
            type = mediaType,
            name = "",
        ))
        // resolveTarget returns null on any failure, so strategy 1 is skipped and only the
        // per-name search runs.
        val tmdbId = resolved?.tmdbId
        val effectiveTmdbType = resolved?.tmdbType ?: tmdbType

        // Strategy 1: match cast names against the title's TMDB credits
        var peopleMap = HashMap<String, Int?>()
        // Both maps are keyed by exact person name. A repeated name in the credits overwrites the
        // earlier entry.
        val photoMap = HashMap<String, String>()
        if (tmdbId != null) {
            try {
                val creditsUrl = authed("$BASE/$effectiveTmdbType/$tmdbId/credits?api_key=$apiKey", apiKey)
                val body = BoundedHttp.get(creditsUrl, authHeaders(apiKey))
                val root = json.parseToJsonElement(body).jsonObject
                // If the credits response has no "cast" array, the original list is returned at
                // once, and strategy 2 does not run.
                val creditCast = (root["cast"]?.jsonArray ?: return@withContext cast)
                for (item in creditCast) {
                    val obj = item.jsonObject
                    // Entries without a numeric id or a name are skipped instead of failing the
                    // whole loop.
                    val person = obj["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: continue
                    val personName = obj["name"]?.jsonPrimitive?.content ?: continue
                    peopleMap[personName] = person
                    // The photo is recorded only when profile_path is non-blank; str drops blank
                    // values.
                    str(obj, "profile_path")?.let { photoMap[personName] = "$IMG_BASE$it" }
                }
            } catch (_: Exception) { /* fall through to per-name search */ }
        }

        // Strategy 2: per-actor search for anything still unmatched (cap 10)
        val unmatched = cast.filter { it.name != null && peopleMap[it.name] == null }.take(10)
        // At most 10 searches run, one request per name. Members without a name never reach this
        // loop.
        for (actor in unmatched) {
            val actorName = actor.name ?: continue
            try {
                val encoded = URLEncoder.encode(actorName, "UTF-8")
                val url = authed("$BASE/search/person?api_key=$apiKey&query=$encoded", apiKey)
                val body = BoundedHttp.get(url, authHeaders(apiKey))
                val hit = json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
                    ?.firstOrNull()?.jsonObject ?: continue
                val personId = hit["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: continue
                peopleMap[actorName] = personId
                str(hit, "profile_path")?.let { photoMap[actorName] = "$IMG_BASE$it" }
            } catch (_: Exception) { /* leave unmatched */ }
        }

        // Values found in the lookups win over what the member already had. For example, a member
        // with id 0 whose name was found gets the TMDB person id, and a member that matched no
        // lookup is copied unchanged.
        cast.map { actor ->
            val personId = actor.name?.let { peopleMap[it] }
            actor.copy(
                id = personId ?: actor.id,
                photo = actor.name?.let { photoMap[it] } ?: actor.photo,
            )
        }
    }

    // --- Person --------------------------------------------------------------

    suspend fun getPerson(apiKey: String, personId: Int): PersonDetail? =
        withContext(Dispatchers.IO) {
            // Delegates to tmdbPerson on the IO dispatcher. The key check and parsing live there.
            tmdbPerson(apiKey, personId)
        }

    /**
     * A movie or tv result of TMDB multi-search with its popularity figures.
     */
    data class TmdbSearchHit(
        val title: String,
        val type: String,
        val year: Int?,
        val popularity: Double,
        val voteAverage: Double,
        val voteCount: Int,
    )

    suspend fun searchWithPopularity(apiKey: String, query: String): List<TmdbSearchHit> =
        withContext(Dispatchers.IO) {
            /**
             * Unlike search, a blank but non-empty query still makes a request.
             */
            if (apiKey.isEmpty()) return@withContext emptyList()
            val encoded = URLEncoder.encode(query, "UTF-8")
            val url = authed("$BASE/search/multi?api_key=$apiKey&query=$encoded&page=1&include_adult=false", apiKey)
            /**
             * Nothing is caught here, so request or parse failures reach the caller instead of
             * giving an empty list.
             */
            val body = BoundedHttp.get(url, authHeaders(apiKey))
            json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
                ?.mapNotNull { item ->
                    val o = item.jsonObject
                    val mt = o["media_type"]?.jsonPrimitive?.content
                    // Person results and anything without media_type are dropped. Only movie and
                    // tv hits survive, and tv is renamed to "series".
                    if (mt != "movie" && mt != "tv") return@mapNotNull null
                    TmdbSearchHit(
                        title = o["title"]?.jsonPrimitive?.content
                            ?: o["name"]?.jsonPrimitive?.content ?: return@mapNotNull null,
                        type = if (mt == "movie") "movie" else "series",
                        year = (o["release_date"]?.jsonPrimitive?.content
                            ?: o["first_air_date"]?.jsonPrimitive?.content)
                            ?.take(4)?.toIntOrNull(),
                        popularity = o["popularity"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
                        voteAverage = o["vote_average"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
                        voteCount = o["vote_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                    )
                }.orEmpty()
        }

    suspend fun trending(apiKey: String, limit: Int = 10): List<MetaPreview> =
        withContext(Dispatchers.IO) {
            if (apiKey.isEmpty()) return@withContext emptyList()
            try {
                val url = authed("$BASE/trending/all/week?api_key=$apiKey", apiKey)
                val body = BoundedHttp.get(url, authHeaders(apiKey))
                val results = json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
                    ?: return@withContext emptyList()
                // take(limit) runs before results are dropped, so the list can hold fewer than
                // limit items.
                results.take(limit).mapNotNull { item ->
                    val o = item.jsonObject
                    // Round-tripping through Int rejects non-numeric ids. The result is later
                    // emitted as "tmdb:N", with no type segment.
                    val id = o["id"]?.jsonPrimitive?.content?.toIntOrNull()?.toString() ?: return@mapNotNull null
                    val mediaType = o["media_type"]?.jsonPrimitive?.content
                        ?: if (o["title"] != null) "movie" else "tv"
                    MetaPreview(
                        id = "tmdb:$id",
                        type = if (mediaType == "movie") "movie" else "series",
                        name = o["title"]?.jsonPrimitive?.content
                            ?: o["name"]?.jsonPrimitive?.content
                            ?: "",
                        poster = tmdbImage(str(o, "poster_path"), "w342"),
                        background = tmdbImage(str(o, "backdrop_path"), "original"),
                        imdbRating = o["vote_average"]?.jsonPrimitive?.content?.toDoubleOrNull()?.let {
                            // Locale.US keeps the decimal point regardless of device locale, for
                            // example 7.456 gives "7.5". A 0 average still becomes "0.0" here.
                            String.format(Locale.US, "%.1f", it)
                        },
                        releaseInfo = str(o, "release_date")?.take(4)
                            ?: str(o, "first_air_date")?.take(4),
                    )
                }.filter { it.name.isNotEmpty() }
            } catch (_: Exception) {
                // Any failure, including a missing "results" array further up, yields an empty
                // row.
                emptyList()
            }
        }

    internal fun tmdbImage(path: String?, size: String): String? =
        path?.takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/$size$it" }

    /**
     * Treats a blank value the same as a missing key, which lets callers chain with the elvis
     * operator.
     */
    internal fun str(obj: JsonObject, key: String): String? =
        obj[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }

    /**
     * Splits whole minutes into hours and minutes, for example 135 gives "2h 15m", 60 gives "1h
     * 0m" and 45 gives "45m". Zero or negative values give null.
     */
    internal fun formatRuntime(minutes: Int): String? = when {
        minutes <= 0 -> null
        minutes >= 60 -> "${minutes / 60}h ${minutes % 60}m"
        else -> "${minutes}m"
    }

    /**
     * Which groups of TMDB data enrichMeta applies on top of the addon metadata.
     */
    data class EnrichToggles(
        val artwork: Boolean,
        val basicInfo: Boolean,
        val details: Boolean,
        val credits: Boolean,
        val productions: Boolean,
        val networks: Boolean,
        val episodes: Boolean,
    )

    /**
     * TMDB id and media type a Stremio meta resolves to.
     */
    data class TmdbTarget(val tmdbId: Int, val tmdbType: String) // "tv" | "movie"

    /**
     * Resolve a TMDB target for a Stremio meta.
     *
     * Strategy (first hit wins):
     * 1. `tmdb:N` / `tmdb:tv:N` / `tmdb:series:N` / `tmdb:movie:N` numeric ids
     * 2. IMDb `tt…` → TMDB /find (authoritative)
     * 3. /search/multi by meta name, scored on title, year and type
     */
    private suspend fun resolveTargetUncached(apiKey: String, meta: MetaDetail): TmdbTarget? {
        // Numeric TMDB ids skip the lookup. Accept tmdb:tv:1234 /
        // tmdb:series:1234 as well as tmdb:1234 + type hint.
        if (meta.id.startsWith("tmdb:")) {
            // For "tmdb:tv:1234" this gives ["tv", "1234"]. For "tmdb:1234" it gives ["1234"], so
            // the kind test sees "1234" and falls through to meta.type. If the last part is not an
            // integer, the method moves on to the IMDb and title strategies.
            val parts = meta.id.removePrefix("tmdb:").split(":")
            parts.lastOrNull()?.toIntOrNull()?.let { tmdbId ->
                val kind = parts.getOrNull(0)?.lowercase()
                val type = when {
                    kind == "tv" || kind == "series" -> "tv"
                    kind == "movie" -> "movie"
                    meta.type == "series" -> "tv"
                    else -> "movie"
                }
                return TmdbTarget(tmdbId, type)
            }
        }

        /**
         * The expected type only orders the /find lookup and adds a bonus during search; it never
         * excludes a result.
         */
        val stremioType = meta.type
        val expectedType = if (stremioType == "series") "tv" else "movie"

        // Strategy IMDb /find -- authoritative when meta.id is tt…
        val imdbId = when {
            // A tt id in meta.id takes precedence over meta.imdbId.
            meta.id.startsWith("tt") -> meta.id
            meta.imdbId?.startsWith("tt") == true -> meta.imdbId
            else -> null
        }
        if (imdbId != null) {
            val url = authed("$BASE/find/$imdbId?api_key=$apiKey&external_source=imdb_id", apiKey)
            // An exception here is not caught in this method; resolveTarget catches it, so a
            // failing /find ends resolution without falling back to the title search.
            val body = BoundedHttp.get(url, authHeaders(apiKey))
            val root = json.parseToJsonElement(body).jsonObject
            // The expected type's results are checked first, then the other kind. Within a kind,
            // the first result is taken.
            val pairs = if (expectedType == "tv") listOf("tv" to "tv_results", "movie" to "movie_results")
            else listOf("movie" to "movie_results", "tv" to "tv_results")
            for ((type, key) in pairs) {
                val tmdbId = root[key]?.jsonArray?.firstOrNull()?.jsonObject
                    ?.get("id")?.jsonPrimitive?.content?.toIntOrNull()
                if (tmdbId != null) return TmdbTarget(tmdbId, type)
            }
        }

        // Title search as the last resort
        val name = meta.name.trim()
        /**
         * Names shorter than two characters after trimming are not searched.
         */
        if (name.length < 2) return null
        /**
         * Digits are taken before the first four are read, so "2010–2015" gives "20102015" and
         * then 2010.
         */
        val metaYear = meta.releaseInfo?.filter { it.isDigit() }?.take(4)?.toIntOrNull()
        val encoded = URLEncoder.encode(name, "UTF-8")
        val multiUrl = authed("$BASE/search/multi?api_key=$apiKey&query=$encoded&page=1&include_adult=false", apiKey)
        val multiBody = BoundedHttp.get(multiUrl, authHeaders(apiKey))
        val multiResults = json.parseToJsonElement(multiBody)
            .jsonObject["results"]?.jsonArray
        var scoredBest: TmdbTarget? = null
        var scoredMax = -1
        multiResults?.forEach { item ->
            val o = item.jsonObject
            val mediaType = o["media_type"]?.jsonPrimitive?.content ?: return@forEach
            if (mediaType != "movie" && mediaType != "tv") return@forEach
            val id = o["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@forEach
            val title = o["title"]?.jsonPrimitive?.content
                ?: o["name"]?.jsonPrimitive?.content ?: return@forEach
            val year = (o["release_date"]?.jsonPrimitive?.content
                ?: o["first_air_date"]?.jsonPrimitive?.content)?.take(4)?.toIntOrNull()
            // Title scores 4 for an exact case-insensitive match, or 1 if either string contains
            // the other. Year scores 3 for an exact match, or 1 if off by one. Type adds 1. The
            // maximum total is 8.
            val titleNorm = title.trim().lowercase()
            val nameNorm = name.lowercase()
            val titleScore = when {
                titleNorm == nameNorm -> 4
                titleNorm.contains(nameNorm) || nameNorm.contains(titleNorm) -> 1
                else -> 0
            }
            val yearScore = when {
                metaYear != null && year == metaYear -> 3
                metaYear != null && year != null && abs(year - metaYear) == 1 -> 1
                else -> 0
            }
            // Stremio type is a tiebreaker, never a hard filter.
            val typeBonus = if (mediaType == expectedType) 1 else 0
            val score = titleScore + yearScore + typeBonus
            // The strict comparison keeps the earliest result among equal scores, so TMDB's own
            // ordering breaks ties.
            if (score > scoredMax) {
                scoredMax = score
                scoredBest = TmdbTarget(id, mediaType)
            }
        }
        /**
         * With a known year, 7 can only be reached by an exact title (4) plus the exact year (3);
         * containment plus year plus type reaches only 5. Without a year, the year score is always
         * 0, so an exact title (4) is required.
         */
        val accept = when {
            metaYear != null -> scoredMax >= 7 // title + exact year
            else -> scoredMax >= 4             // strong title match only
        }
        return if (accept) scoredBest else null
    }

    /** Cached resolve of a meta to its TMDB target. */
    suspend fun resolveTarget(apiKey: String, meta: MetaDetail): TmdbTarget? =
        withContext(Dispatchers.IO) {
            if (apiKey.isEmpty()) return@withContext null
            // The key combines the last 8 characters of the API key, the meta id and the type,
            // separated by NUL. The same id resolved under a different type therefore gets its own
            // entry.
            val key = apiKey.takeLast(8) + "\u0000" + meta.id + "\u0000" + meta.type
            val cached = targetCache[key]
            if (cached != null) return@withContext cached

            try {
                val target = resolveTargetUncached(apiKey, meta)
                if (target != null) targetCache[key] = target
                target
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops. Every other error becomes
                // null and is not cached.
                throw e
            } catch (_: Exception) {
                null
            }
        }

    /** TMDB recommendations and similar titles (up to 20, deduplicated), mapped to browse tiles. */
    suspend fun moreLikeThis(apiKey: String, meta: MetaDetail): List<MetaPreview> {
        // Uses isBlank, so a whitespace-only key also yields no row.
        if (apiKey.isBlank()) return emptyList()
        return try {
            val target = resolveTarget(apiKey, meta) ?: return emptyList()
            val k = apiKey
            // LinkedHashMap keeps insertion order, so recommendations come before similar titles,
            // and it also deduplicates by TMDB id.
            val out = LinkedHashMap<Int, MetaPreview>()
            for (kind in listOf("recommendations", "similar")) {
                // The kind is taken from the resolved target, not from each result, so every tile
                // inherits the source title's type.
                val url = "https://api.themoviedb.org/3/${target.tmdbType}/${target.tmdbId}/$kind?api_key=$k&language=en-US&page=1"
                val obj = runCatching { BoundedHttp.get(authed(url, apiKey), authHeaders(apiKey)) }
                    .getOrNull()?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
                    ?: continue
                val results = obj["results"]?.jsonArray ?: continue
                for (r in results) {
                    val o = r.jsonObject
                    val id = o["id"]?.jsonPrimitive?.content ?: continue
                    val tid = id.toIntOrNull() ?: continue
                    // The source title itself and ids already added are skipped.
                    if (tid == target.tmdbId || out.containsKey(tid)) continue
                    val title = o["title"]?.jsonPrimitive?.content ?: o["name"]?.jsonPrimitive?.content ?: continue
                    val year = (o["release_date"]?.jsonPrimitive?.content
                        ?: o["first_air_date"]?.jsonPrimitive?.content)?.take(4)
                    val rating = o["vote_average"]?.jsonPrimitive?.content?.toDoubleOrNull()
                    out[tid] = MetaPreview(
                        id = "tmdb:${target.tmdbType}:$tid",
                        type = if (target.tmdbType == "movie") "movie" else "series",
                        name = title,
                        poster = tmdbImage(str(o, "poster_path"), "w342"),
                        background = tmdbImage(str(o, "backdrop_path"), "w780"),
                        releaseInfo = year,
                        imdbRating = rating?.takeIf { it > 0 }?.let { String.format(Locale.US, "%.1f", it) },
                    )
                    // The inner break stops at 20 entries. The outer check below then skips the
                    // second list.
                    if (out.size >= 20) break
                }
                if (out.size >= 20) break
            }
            out.values.toList()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    // Artwork, logos, genres, certification, production, networks, credits and season episodes.
    suspend fun enrichMeta(apiKey: String, meta: MetaDetail, toggles: EnrichToggles): MetaDetail =
        withContext(Dispatchers.IO) {
            // Delegates to enrichMetaDetail on the IO dispatcher; toggles selects which parts are
            // applied.
            enrichMetaDetail(apiKey, meta, toggles)
        }

    /**
     * Copies TMDB popularity onto previews, and fills a missing rating or year,
     * when a hit matches on type, normalised title and (if both known) year.
     */
    internal fun attachPopularity(previews: List<MetaPreview>, hits: List<TmdbSearchHit>): List<MetaPreview> {
        // Either list being empty returns the previews unchanged.
        if (previews.isEmpty() || hits.isEmpty()) return previews

        // Lowercases and turns each run of non-ASCII-alphanumeric characters into one space. For
        // example, "Spider-Man: No Way Home" becomes "spider man no way home", and accented
        // letters also turn into spaces.
        fun norm(s: String): String =
            s.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim().replace(Regex("\\s+"), " ")

        return previews.map { preview ->
            val year = preview.releaseInfo?.filter { it.isDigit() }?.take(4)?.toIntOrNull()
            // The first qualifying hit wins. The year acts as a filter only when both sides know
            // it, for example a preview "2021" rejects a hit from 2020 but accepts one with no
            // year.
            val hit = hits.firstOrNull {
                it.type == preview.type && norm(it.title) == norm(preview.name) &&
                    (it.year == null || year == null || it.year == year)
            } ?: return@map preview
            // maxOf keeps the higher popularity, so a previously larger value is never lowered.
            val popularity = maxOf(preview.popularity, hit.popularity)
            // The release year and rating are filled only when they are missing or blank. A hit
            // whose vote average is 0 leaves the rating empty.
            preview.copy(
                releaseInfo = preview.releaseInfo?.takeIf { it.isNotBlank() } ?: hit.year?.toString(),
                imdbRating = preview.imdbRating?.takeIf { it.isNotBlank() }
                    ?: hit.voteAverage.takeIf { it > 0.0 }?.let { String.format(Locale.US, "%.1f", it) },
                popularity = popularity,
            )
        }
    }

    suspend fun search(apiKey: String, query: String): List<MetaPreview> =
        withContext(Dispatchers.IO) {
            // A blank query returns an empty list without any request.
            if (apiKey.isEmpty() || query.isBlank()) return@withContext emptyList()
            try {
                val encoded = URLEncoder.encode(query, "UTF-8")
                val url = authed("$BASE/search/multi?api_key=$apiKey&query=$encoded&page=1&include_adult=false", apiKey)
                val body = BoundedHttp.get(url, authHeaders(apiKey))
                val results = json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
                    ?: return@withContext emptyList()
                results.mapNotNull { item ->
                    val o = item.jsonObject
                    val mediaType = o["media_type"]?.jsonPrimitive?.content
                    if (mediaType != "movie" && mediaType != "tv") return@mapNotNull null
                    val id = o["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@mapNotNull null
                    MetaPreview(
                        id = "tmdb:$id",
                        type = if (mediaType == "movie") "movie" else "series",
                        name = str(o, "title") ?: str(o, "name") ?: return@mapNotNull null,
                        poster = tmdbImage(str(o, "poster_path"), "w342"),
                        background = tmdbImage(str(o, "backdrop_path"), "original"),
                        imdbRating = o["vote_average"]?.jsonPrimitive?.content?.toDoubleOrNull()?.let {
                            String.format(Locale.US, "%.1f", it)
                        },
                        releaseInfo = str(o, "release_date")?.take(4)
                            ?: str(o, "first_air_date")?.take(4),
                        popularity = o["popularity"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
                    )
                }
            } catch (_: Exception) {
                // Any request or parse failure gives an empty result list.
                emptyList()
            }
        }
}
