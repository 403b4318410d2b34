package com.zenmelix.app.data

import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Optional TMDB enrichment (the "More Like This" row). Strictly opt-in: every method
 * no-ops without a non-blank API key. No key ⇒ no request, no row.
 */
object TmdbClient {

    data class TmdbTarget(val tmdbType: String, val tmdbId: Int)

    // Memoizes resolved targets per (id, name, release info). Grows one entry per
    // distinct resolved title.
    private val targetCache = HashMap<String, TmdbTarget>()

    /**
     * Resolves the TMDB target of a title, cached per (id, name, release info).
     * Failures yield null; cancellation is rethrown.
     */
    suspend fun resolveTarget(apiKey: String, meta: MetaDetail): TmdbTarget? {
        if (apiKey.isBlank()) return null
        val key = "${meta.id}|${meta.name}|${meta.releaseInfo}"
        targetCache[key]?.let { return it }
        return try {
            // Only non-null results are cached, so a failed or unmatched lookup is retried on the
            // next call.
            resolveTargetUncached(apiKey, meta).also { if (it != null) targetCache[key] = it }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not swallowed as a failed lookup.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /** TMDB recommendations and similar titles (up to 20, deduplicated), mapped to browse tiles. */
    suspend fun moreLikeThis(apiKey: String, meta: MetaDetail): List<MetaPreview> {
        if (apiKey.isBlank()) return emptyList()
        return try {
            val target = resolveTarget(apiKey, meta) ?: return emptyList()
            val k = apiKey
            val out = LinkedHashMap<Int, MetaPreview>()
            for (kind in listOf("recommendations", "similar")) {
                val url = "https://api.themoviedb.org/3/${target.tmdbType}/${target.tmdbId}/$kind?api_key=$k&language=en-US&page=1"
                // A failed request or unparsable body skips only this list; the other kind is
                // still tried.
                val obj = runCatching { BoundedHttp.get(authed(url, apiKey), authHeaders(apiKey)) }
                    .getOrNull()?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
                    ?: continue
                val results = obj["results"]?.jsonArray ?: continue
                for (r in results) {
                    val o = r.jsonObject
                    val id = o["id"]?.jsonPrimitive?.content ?: continue
                    val tid = id.toIntOrNull() ?: continue
                    // Skips the title itself and any id already added from "recommendations", so a
                    // title in both lists appears once, at its first position.
                    if (tid == target.tmdbId || out.containsKey(tid)) continue
                    val title = o["title"]?.jsonPrimitive?.content ?: o["name"]?.jsonPrimitive?.content ?: continue
                    // Movies carry release_date and series first_air_date; take(4) keeps the year,
                    // e.g. "2019-05-30" gives "2019".
                    val year = (o["release_date"]?.jsonPrimitive?.content
                        ?: o["first_air_date"]?.jsonPrimitive?.content)?.take(4)
                    // A missing or zero average gives no rating; 7.46 is shown as "7.5".
                    val rating = o["vote_average"]?.jsonPrimitive?.content?.toDoubleOrNull()
                    out[tid] = MetaPreview(
                        id = "tmdb:${target.tmdbType}:$tid",
                        type = if (target.tmdbType == "movie") "movie" else "series",
                        name = title,
                        posterUrl = tmdbImage(str(o, "poster_path"), "w342"),
                        backgroundUrl = tmdbImage(str(o, "backdrop_path"), "w780"),
                        releaseInfo = year,
                        imdbRating = rating?.takeIf { it > 0 }?.let { String.format("%.1f", it) },
                    )
                    if (out.size >= 20) break
                }
                // Once 20 tiles are gathered, "similar" is not fetched at all.
                if (out.size >= 20) break
            }
            out.values.toList()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

}
