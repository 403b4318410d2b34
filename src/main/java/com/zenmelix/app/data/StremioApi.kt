package com.zenmelix.app.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Client for Stremio-protocol addons: `GET {base}/manifest.json`, `/catalog/{type}/{id}[/{extra}].json`,
 * `/meta/{type}/{id}.json`, `/stream/{type}/{id}.json`, `/subtitles/{type}/{id}.json`, plus the
 * non-standard `/related/{type}/{id}.json`, `/person/{id}.json` and `/people/search={q}.json`.
 * Bodies are parsed by [StremioParser]. A failed request (no answer, non-2xx status, oversized
 * body) throws an [IOException]; callers decide what a failure means.
 */
class StremioApi {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /** GET [url] and return its body text; runs on the IO dispatcher. */
    private suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url)
            .header("User-Agent", "Plavio/0.14.12")
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} from ${resp.request.url.host}")
            val body = resp.body ?: throw IOException("Empty response from ${resp.request.url.host}")
            // A declared or actual size past the cap is refused rather than read into memory.
            if (body.contentLength() > MAX_BODY_BYTES) throw IOException("Response too large")
            val source = body.source()
            // request() buffers up to the cap plus one byte; true means the body is past the cap.
            if (source.request(MAX_BODY_BYTES + 1L)) throw IOException("Response too large")
            source.buffer.readUtf8()
        }
    }

    suspend fun fetchManifest(baseUrl: String): AddonManifest =
        StremioParser.parseManifest(get("${baseUrl.trimEnd('/')}/manifest.json"))

    /** [url] may be the manifest URL itself or its base. */
    suspend fun fetchManifestAtUrl(url: String): AddonManifest {
        val trimmed = url.trim().trimEnd('/')
        val manifestUrl = if (trimmed.endsWith("/manifest.json", ignoreCase = true)) trimmed else "$trimmed/manifest.json"
        return StremioParser.parseManifest(get(manifestUrl))
    }

    suspend fun fetchCatalog(baseUrl: String, type: String, catalogId: String): List<MetaPreview> =
        StremioParser.parseCatalog(get(resourceUrl(baseUrl, "catalog", type, catalogId)), type)

    suspend fun searchCatalog(baseUrl: String, type: String, catalogId: String, query: String): List<MetaPreview> =
        StremioParser.parseCatalog(get(resourceUrl(baseUrl, "catalog", type, catalogId, "search=" + encode(query))), type)

    suspend fun fetchCatalogGenre(baseUrl: String, type: String, catalogId: String, genre: String): List<MetaPreview> =
        StremioParser.parseCatalog(get(resourceUrl(baseUrl, "catalog", type, catalogId, "genre=" + encode(genre))), type)

    suspend fun fetchMeta(baseUrl: String, type: String, id: String): MetaDetail? =
        StremioParser.parseMeta(get(resourceUrl(baseUrl, "meta", type, id)), type)

    /** Same request as [fetchMeta]; library sync names the addon base its transport URL. */
    suspend fun getMeta(transportUrl: String, type: String, id: String): MetaDetail? =
        fetchMeta(transportUrl, type, id)

    suspend fun fetchStreams(baseUrl: String, type: String, videoId: String): StreamResult =
        StremioParser.parseStreams(get(resourceUrl(baseUrl, "stream", type, videoId)))

    suspend fun fetchSubtitles(baseUrl: String, type: String, id: String): List<Subtitle> =
        StremioParser.parseSubtitles(get(resourceUrl(baseUrl, "subtitles", type, id)))

    suspend fun fetchRelated(baseUrl: String, type: String, id: String): List<RelatedSection> =
        StremioParser.parseRelated(get(resourceUrl(baseUrl, "related", type, id)), type)

    suspend fun fetchPerson(baseUrl: String, personId: Int): PersonDetail? =
        StremioParser.parsePerson(get("${baseUrl.trimEnd('/')}/person/$personId.json"))

    suspend fun fetchPersonSearch(baseUrl: String, query: String): List<CastMember>? =
        StremioParser.parsePersonSearch(get("${baseUrl.trimEnd('/')}/people/search=${encode(query)}.json"))

    /** `{base}/{resource}/{type}/{id}[/{extra}].json`, each part path-encoded. */
    private fun resourceUrl(baseUrl: String, resource: String, type: String, id: String, extra: String? = null): String =
        buildString {
            append(baseUrl.trimEnd('/')).append('/').append(resource)
            append('/').append(encode(type)).append('/').append(encode(id))
            if (extra != null) append('/').append(extra)
            append(".json")
        }

    companion object {
        /** 8 MiB: far above any real catalog, meta or stream list. */
        private const val MAX_BODY_BYTES = 8 * 1024 * 1024

        // Stremio ids keep ':' (e.g. "tt123:1:2"); spaces become %20 rather than '+'.
        private fun encode(part: String): String =
            URLEncoder.encode(part, "UTF-8").replace("+", "%20").replace("%3A", ":")

        /**
         * The addon base URL for [input]: trimmed, `stremio://` read as `https://`, without a
         * trailing `/manifest.json` or slash. Anything that is not an http(s) URL with a host
         * throws [IllegalArgumentException].
         */
        fun normalizeBaseUrl(input: String): String {
            var url = input.trim()
            if (url.startsWith("stremio://", ignoreCase = true)) url = "https://" + url.substring("stremio://".length)
            val parsed = url.toHttpUrlOrNull()
            require(parsed != null && parsed.host.isNotBlank()) { "That isn't an addon link. Paste an http(s) URL ending in manifest.json." }
            url = url.trimEnd('/')
            if (url.endsWith("/manifest.json", ignoreCase = true)) url = url.dropLast("/manifest.json".length)
            return url.trimEnd('/')
        }
    }
}
