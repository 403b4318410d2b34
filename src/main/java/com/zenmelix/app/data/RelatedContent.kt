/*
 * Builds a related-titles URL from an id, fetches it on the IO dispatcher and turns the JSON
 * "sections" array into RelatedSection rows of MetaPreview items. fetch checks the id and HTTP
 * status, parse walks the array and tags each section id with its position, and parseSection drops
 * sections that lack a title or any usable meta. The str helper treats missing, non-primitive,
 * JSON-null and blank values alike as absent.
 */
package com.zenmelix.app.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * "More info" related rows from the PMeta door, fetched with a single GET.
 * Any network or parse failure yields an empty list.
 */
object RelatedContent {
    private val client = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetch(type: String, ttId: String): List<RelatedSection> = withContext(Dispatchers.IO) {
        // The id must be "tt" followed by at least one digit: "tt0111161" passes, while "tt" or
        // "nm123" return an empty list before any request is made.
        if (!ttId.matches(Regex("^tt\\d+$"))) return@withContext emptyList()
        val url = AppConfig.pmetaDoor() + "/related/" + type + "/" + ttId + ".json"
        val req = Request.Builder().url(url)
            .header("User-Agent", "Plavio/0.14.12")
            .header("Accept", "application/json").build()
        try {
            // use closes the response on every exit, including the early returns from inside the
            // lambda.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                parse(resp.body?.string() ?: return@withContext emptyList(), type)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parse(body: String, fallbackType: String): List<RelatedSection> {
        return try {
            val o = json.parseToJsonElement(body).jsonObject
            // A top-level object without a "sections" array gives an empty list, and a body that
            // is not an object throws into the catch below.
            val sections = o["sections"]?.jsonArray ?: return emptyList()
            // Suffix each id with its index so ids stay unique even when two sections share one.
            sections.mapIndexedNotNull { i, el ->
                runCatching { parseSection(el, fallbackType) }.getOrNull()
                    ?.let { it.copy(id = it.id + "__" + i) }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parseSection(el: JsonElement, fallbackType: String): RelatedSection? {
        val s = el.jsonObject
        val title = s.str("title") ?: return null
        // Metas without an id are skipped, a missing type falls back to the requested type and a
        // missing name falls back to the id.
        val metas = s["metas"]?.jsonArray?.mapNotNull { mEl ->
            val m = mEl.jsonObject
            val id = m.str("id") ?: return@mapNotNull null
            MetaPreview(
                id = id,
                type = m.str("type") ?: fallbackType,
                name = m.str("name") ?: id,
                poster = m.str("poster"),
            )
        } ?: emptyList()
        if (metas.isEmpty()) return null
        // Without its own id, a section uses its title as id before parse adds the index suffix.
        return RelatedSection(id = s.str("id") ?: title, title = title, metas = metas)
    }

    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
}
