/*
 * Converts catalog previews and subtitles to and from JSON arrays with the kotlinx.serialization
 * tree API. Encoding builds each object field by field and leaves out null fields. Decoding parses
 * leniently and drops entries that lack a required key. If parsing fails, decoding returns an
 * empty list instead of throwing.
 */
package com.zenmelix.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Sérialisation JSON des aperçus de catalogue et des sous-titres.
 */
internal object CatalogCodec {

    /**
     * isLenient lets parseToJsonElement accept relaxed JSON, such as unquoted keys and values.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private fun MetaPreview.toJson() = buildJsonObject {
        put("id", id)
        put("type", type)
        put("name", name)
        poster?.let { put("poster", it) }
        background?.let { put("background", it) }
        logo?.let { put("logo", it) }
        description?.let { put("description", it) }
        releaseInfo?.let { put("releaseInfo", it) }
        imdbRating?.let { put("imdbRating", it) }
        // Popularity that is zero or below is left out, and decoding maps a missing value back to
        // 0.0.
        if (popularity > 0.0) put("popularity", popularity)
        putJsonArray("genres") { genres.forEach { add(it) } }
    }

    /**
     * Returns null for a missing key, a non-primitive value, JSON null or a blank string, so each
     * of these falls back to its default in toMetaPreview.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun JsonObject.toMetaPreview(): MetaPreview? {
        // An object with no usable id is dropped. A missing name falls back to the id, and a
        // missing type falls back to movie.
        val metaId = string("id") ?: return null
        return MetaPreview(
            id = metaId,
            type = string("type") ?: "movie",
            name = string("name") ?: metaId,
            poster = string("poster"),
            background = string("background"),
            logo = string("logo"),
            description = string("description"),
            releaseInfo = string("releaseInfo"),
            imdbRating = string("imdbRating"),
            genres = (this["genres"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?: emptyList(),
            popularity = (this["popularity"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() ?: 0.0,
        )
    }

    fun encodeMetas(metas: List<MetaPreview>): String = buildJsonArray { metas.forEach { add(it.toJson()) } }.toString()

    fun decodeMetas(text: String): List<MetaPreview> {
        return runCatching {
            // A root that is not an array, or any element that is not an object, throws inside
            // runCatching, so the result is an empty list rather than a partial one.
            json.parseToJsonElement(text).jsonArray.mapNotNull { it.jsonObject.toMetaPreview() }
        }.getOrElse { emptyList() }
    }

    /** Sous-titres → JSON. */
    fun encodeSubtitles(subs: List<Subtitle>): String = buildJsonArray {
        subs.forEach { s -> addJsonObject { put("url", s.url); put("lang", s.lang) } }
    }.toString()

    fun decodeSubtitles(text: String): List<Subtitle> = runCatching {
        json.parseToJsonElement(text).jsonArray.mapNotNull { el ->
            val o = el.jsonObject
            // Entries without a url are skipped, and a missing lang becomes und.
            val url = (o["url"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            val lang = (o["lang"] as? JsonPrimitive)?.contentOrNull ?: "und"
            Subtitle(url = url, lang = lang)
        }
    }.getOrElse { emptyList() }
}
