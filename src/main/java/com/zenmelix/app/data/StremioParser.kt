/*
 * Turns JSON text from Stremio-style addon responses (manifests, catalogs, meta, streams,
 * subtitles, related sections and people) into the app's model objects. Each public parse method
 * reads the text with one shared Json instance and walks the element tree with safe casts, so a
 * field of the wrong kind counts as absent instead of failing. Entries missing a required id,
 * name, url or title are dropped. The str and strList helpers do most field reads; str treats
 * blank strings as missing, which is why fallbacks chain with ?:. parseManifest, parseCatalog,
 * parseMeta, parseStreams and parseSubtitles let malformed JSON or a non-object root throw, while
 * parseRelated, parsePerson and parsePersonSearch catch that and return empty or null.
 */
package com.zenmelix.app.data

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

object StremioParser {
    /**
     * isLenient accepts relaxed JSON such as unquoted keys and string values.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Null for a missing key, an array or object, JSON null or a blank string, so "name": "  "
     * falls back to the id; numbers and booleans come back as their text, e.g. 7.5 becomes "7.5".
     */
    private fun str(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * Unlike str, blank strings are kept; JSON null items and nested arrays or objects are
     * dropped, and numbers keep their text.
     */
    private fun strList(obj: JsonObject, key: String): List<String> =
        (obj[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

    /**
     * Merges URL-embedded headers, then behaviorHints.proxyHeaders.request, then top-level
     * headers; a later source overrides an earlier one by case-insensitive name. Example: embedded
     * User-Agent=A plus headers {"user-agent":"B"} yields {"user-agent":"B"}.
     */
    private fun parseProxyHeaders(obj: JsonObject, embeddedHeaders: Map<String, String>): Map<String, String> {
        val behaviorHints = obj["behaviorHints"] as? JsonObject
        val headerMaps = listOf(
            embeddedHeaders,
            parseHeaderObject((behaviorHints?.get("proxyHeaders") as? JsonObject)?.get("request") as? JsonObject),
            parseHeaderObject(obj["headers"] as? JsonObject),
        )
        // Keyed by lowercase name; the pair keeps the spelling of the last writer, and the linked
        // map keeps each name where it first appeared.
        return headerMaps
            .fold(linkedMapOf<String, Pair<String, String>>()) { acc, headers ->
                headers.forEach { (name, value) -> acc[name.lowercase()] = name to value }
                acc
            }
            .values
            .associate { it.first to it.second }
    }

    private fun splitEmbeddedHeaders(rawUrl: String?): Pair<String?, Map<String, String>> {
        if (rawUrl == null) return null to emptyMap()
        val separator = rawUrl.lastIndexOf('|')
        // No '|' or a trailing '|' leaves the URL untouched.
        if (separator < 0 || separator == rawUrl.lastIndex) return rawUrl to emptyMap()

        val headers = linkedMapOf<String, String>()
        rawUrl.substring(separator + 1).split('&').forEach { entry ->
            val equals = entry.indexOf('=')
            // forEach is inline, so these returns leave splitEmbeddedHeaders itself, not just the
            // current entry.
            if (equals <= 0) return rawUrl to emptyMap()
            val name = decodeHeaderComponent(entry.substring(0, equals)) ?: return rawUrl to emptyMap()
            val value = decodeHeaderComponent(entry.substring(equals + 1)) ?: return rawUrl to emptyMap()
            // The name must be made only of HTTP token characters.
            if (
                !name.matches(Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) ||
                value.isBlank() ||
                value.any { it == '\r' || it == '\n' || it == '\u0000' }
            ) return rawUrl to emptyMap()
            // A repeated name keeps the last value.
            headers[name] = value
        }
        return rawUrl.substring(0, separator) to headers
    }

    /**
     * URLDecoder turns '+' into a space and throws on a bad % escape, which becomes null here and
     * rejects the whole header segment.
     */
    private fun decodeHeaderComponent(value: String): String? =
        runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrNull()

    /**
     * Blank and non-primitive values are dropped; a null object gives an empty map.
     */
    private fun parseHeaderObject(obj: JsonObject?): Map<String, String> =
        obj?.mapNotNull { (name, value) ->
            ((value as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() })?.let { name to it }
        }?.toMap().orEmpty()

    /**
     * Resources may be bare strings or objects carrying a name; any other shape contributes
     * nothing.
     */
    private fun resourceNames(el: JsonElement): List<String> = when (el) {
        is JsonPrimitive -> listOfNotNull(el.contentOrNull)
        is JsonObject -> listOfNotNull(str(el, "name"))
        else -> emptyList()
    }

    fun parseManifest(text: String): AddonManifest {
        val obj = json.parseToJsonElement(text).jsonObject
        // id is the only required manifest field; name falls back to it and version and
        // description to empty strings.
        val id = str(obj, "id") ?: throw IllegalArgumentException("Manifest is missing 'id'")
        val name = str(obj, "name") ?: id
        val resources = (obj["resources"] as? JsonArray)
            ?.flatMap { resourceNames(it) }
            ?: emptyList()
        // Catalogs need both type and id; the name falls back to the id, and extra accepts strings
        // or named objects just as resources do.
        val catalogs = (obj["catalogs"] as? JsonArray)?.mapNotNull { el ->
            val c = el as? JsonObject ?: return@mapNotNull null
            val type = str(c, "type") ?: return@mapNotNull null
            val cid = str(c, "id") ?: return@mapNotNull null
            val extra = (c["extra"] as? JsonArray)?.mapNotNull { ex ->
                when (ex) { is JsonPrimitive -> ex.contentOrNull; is JsonObject -> str(ex, "name"); else -> null }
            } ?: emptyList()
            CatalogRef(type, cid, str(c, "name") ?: cid, extra)
        } ?: emptyList()
        val behaviorHints = obj["behaviorHints"] as? JsonObject
        // configurable is false unless behaviorHints holds a readable boolean.
        return AddonManifest(
            id = id, name = name, version = str(obj, "version") ?: "",
            description = str(obj, "description") ?: "", types = strList(obj, "types"),
            catalogs = catalogs, resources = resources,
            configurable = (behaviorHints?.get("configurable") as? JsonPrimitive)?.booleanOrNull ?: false,
            logo = str(obj, "logo")
        )
    }

    /**
     * Null without an id; type falls back to the caller's type and name to the id. popularity is
     * parsed from text, so "12.5" and 12.5 both work, and anything unparsable gives 0.0.
     */
    private fun parseMetaPreview(obj: JsonObject, fallbackType: String): MetaPreview? {
        val id = str(obj, "id") ?: return null
        return MetaPreview(
            id = id, type = str(obj, "type") ?: fallbackType, name = str(obj, "name") ?: id,
            poster = str(obj, "poster"), background = str(obj, "background"), logo = str(obj, "logo"),
            description = str(obj, "description"), releaseInfo = str(obj, "releaseInfo"),
            imdbRating = str(obj, "imdbRating"), genres = strList(obj, "genres"),
            popularity = (obj["popularity"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() ?: 0.0
        )
    }

    fun parseCatalog(text: String, fallbackType: String): List<MetaPreview> {
        // A missing or non-array metas gives an empty list; items that are not objects or lack an
        // id are skipped.
        val metas = json.parseToJsonElement(text).jsonObject["metas"] as? JsonArray
            ?: return emptyList()
        return metas.mapNotNull { parseMetaPreview(it as? JsonObject ?: return@mapNotNull null, fallbackType) }
    }

    fun parseMeta(text: String, fallbackType: String): MetaDetail? {
        val root = json.parseToJsonElement(text).jsonObject
        // Null when meta is absent or has no id.
        val meta = root["meta"] as? JsonObject ?: return null
        val preview = parseMetaPreview(meta, fallbackType) ?: return null
        // Videos need an id; the title falls back to name, then id. season and episode are 0 when
        // missing or not integers, e.g. "3" reads as 3 but 3.5 reads as 0.
        val videos = (meta["videos"] as? JsonArray)?.mapNotNull { vEl ->
            val v = vEl as? JsonObject ?: return@mapNotNull null
            val vid = str(v, "id") ?: return@mapNotNull null
            Video(
                id = vid, title = str(v, "title") ?: str(v, "name") ?: vid,
                season = (v["season"] as? JsonPrimitive)?.intOrNull ?: 0,
                episode = (v["episode"] as? JsonPrimitive)?.intOrNull ?: 0,
                overview = str(v, "overview") ?: str(v, "description"),
                thumbnail = str(v, "thumbnail"), released = str(v, "released")
            )
        } ?: emptyList()
        // imdbId prefers explicit fields, else reuses the meta id when it starts with "tt":
        // "tt123" stays, "abc:1" gives null. Certification, country and network also try alternate
        // keys in order.
        return MetaDetail(
            id = preview.id, type = preview.type, name = preview.name, poster = preview.poster,
            background = preview.background, logo = preview.logo, description = preview.description,
            releaseInfo = preview.releaseInfo, imdbRating = preview.imdbRating, genres = preview.genres,
            videos = videos, trailers = parseTrailers(meta), cast = parseCast(meta),
            runtime = str(meta, "runtime"),
            imdbId = str(meta, "imdb_id")
                ?: str(meta, "imdbId")
                ?: preview.id.takeIf { it.startsWith("tt") },
            defaultVideoId = (meta["behaviorHints"] as? JsonObject)?.let { str(it, "defaultVideoId") },
            status = str(meta, "status"),
            certification = str(meta, "certification") ?: str(meta, "contentRating") ?: str(meta, "mpaaRating"),
            country = str(meta, "country") ?: str(meta, "originCountry"),
            network = str(meta, "network") ?: strList(meta, "networks").firstOrNull()
        )
    }

    /**
     * Cast entries may be objects with a name or bare name strings; id defaults to 0. take(12)
     * counts only entries that survived, so invalid items do not use up slots.
     */
    private fun parseCast(meta: JsonObject): List<CastMember> {
        val cast = meta["cast"] as? JsonArray ?: return emptyList()
        return cast.mapNotNull { el ->
            when (el) {
                is JsonObject -> {
                    val name = str(el, "name") ?: return@mapNotNull null
                    CastMember(
                        id = (el["id"] as? JsonPrimitive)?.intOrNull ?: 0,
                        name = name, photo = str(el, "photo"),
                        character = str(el, "character")
                    )
                }
                is JsonPrimitive -> el.contentOrNull?.takeIf { it.isNotBlank() }?.let { name ->
                    CastMember(name = name)
                }
                else -> null
            }
        }.take(12)
    }

    // Collects trailers from `trailerStreams` (keyed by `ytId`) first, then adds
    // `trailers` entries whose `source` looks like a YouTube id; the first entry
    // for an id wins.
    private fun parseTrailers(meta: JsonObject): List<TrailerStream> =
        linkedMapOf<String, TrailerStream>().also { trailers ->
            (meta["trailerStreams"] as? JsonArray)?.forEach { element ->
                val trailer = element as? JsonObject ?: return@forEach
                // The trimmed ytId is the key, so two entries with one id keep the first title; a
                // missing title becomes "".
                val id = str(trailer, "ytId")?.trim()?.takeIf { it.isNotEmpty() } ?: return@forEach
                trailers.putIfAbsent(id, TrailerStream(str(trailer, "title").orEmpty(), id))
            }
            (meta["trailers"] as? JsonArray)?.forEach { element ->
                val trailer = element as? JsonObject ?: return@forEach
                // Only a trimmed source of exactly 11 letters, digits, '_' or '-' is kept, e.g.
                // "abcdefghijk" but not "abc".
                val id = str(trailer, "source")?.trim()?.takeIf {
                    it.matches(Regex("[A-Za-z0-9_-]{11}"))
                } ?: return@forEach
                trailers.putIfAbsent(id, TrailerStream(str(trailer, "title").orEmpty(), id))
            }
        }.values.toList()

    fun parseStreams(text: String): StreamResult {
        val root = json.parseToJsonElement(text).jsonObject
        val streams = (root["streams"] as? JsonArray)?.mapNotNull { el ->
            val s = el as? JsonObject ?: return@mapNotNull null
            // Embedded headers are split off first so the torrent check and the stored URL see the
            // bare URL.
            val (embeddedUrl, embeddedHeaders) = splitEmbeddedHeaders(str(s, "url"))
            val embeddedTorrentHash = torrentHashFromMagnet(embeddedUrl)
            // An explicit infoHash field wins over one taken from the URL.
            val infoHash = str(s, "infoHash") ?: embeddedTorrentHash
            val hints = s["behaviorHints"] as? JsonObject
            // Entries with neither a URL nor a hash are dropped.
            if (embeddedUrl == null && infoHash == null) return@mapNotNull null
            // The stored url is "infohash:<infoHash>" when the URL yields a torrent hash or when
            // there is no URL; only otherwise is the plain URL kept. fileIdx, filePath, mimeType,
            // videoSize, filename and audioLanguage read top-level keys before behaviorHints, and
            // videoSize accepts a number or numeric string.
            StreamItem(
                url = embeddedUrl?.takeIf { embeddedTorrentHash == null } ?: "infohash:$infoHash",
                name = str(s, "name"), title = str(s, "title") ?: str(s, "description"),
                headers = parseProxyHeaders(s, embeddedHeaders), infoHash = infoHash,
                fileIdx = (s["fileIdx"] as? JsonPrimitive)?.intOrNull
                    ?: (hints?.get("fileIdx") as? JsonPrimitive)?.intOrNull,
                filePath = str(s, "filePath") ?: str(s, "file") ?: str(s, "path") ?: str(s, "filename")
                    ?: hints?.let { str(it, "filePath") },
                mimeType = str(s, "mimeType") ?: hints?.let { str(it, "mimeType") },
                videoSize = ((s["videoSize"] ?: hints?.get("videoSize")) as? JsonPrimitive)
                    ?.contentOrNull?.toLongOrNull(),
                filename = str(s, "filename") ?: hints?.let { str(it, "filename") },
                audioLanguage = str(s, "audioLanguage") ?: str(s, "language")
                    ?: hints?.let { str(it, "audioLanguage") }
                    ?: hints?.let { str(it, "language") }
                    ?: ((s["audioLanguages"] as? JsonArray)?.firstOrNull() as? JsonPrimitive)?.contentOrNull
            )
        } ?: emptyList()
        // Subtitles need a url; lang defaults to "und".
        val subtitles = (root["subtitles"] as? JsonArray)?.mapNotNull { el ->
            val sub = el as? JsonObject ?: return@mapNotNull null
            Subtitle(url = str(sub, "url") ?: return@mapNotNull null, lang = str(sub, "lang") ?: "und")
        } ?: emptyList()
        // filling is false unless the root holds a readable boolean.
        return StreamResult(
            streams = streams, subtitles = subtitles,
            filling = (root["filling"] as? JsonPrimitive)?.booleanOrNull ?: false
        )
    }

    /**
     * Same subtitle rules as in parseStreams, but malformed JSON throws here.
     */
    fun parseSubtitles(text: String): List<Subtitle> {
        val arr = json.parseToJsonElement(text).jsonObject["subtitles"] as? JsonArray
            ?: return emptyList()
        return arr.mapNotNull { el ->
            val sub = el as? JsonObject ?: return@mapNotNull null
            Subtitle(url = str(sub, "url") ?: return@mapNotNull null, lang = str(sub, "lang") ?: "und")
        }
    }

    fun parseRelated(text: String, fallbackType: String): List<RelatedSection> {
        // Malformed JSON or a non-object root yields an empty list instead of throwing.
        val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return emptyList()
        val sections = root["sections"] as? JsonArray ?: return emptyList()
        return sections.mapNotNull { el ->
            val s = el as? JsonObject ?: return@mapNotNull null
            val title = str(s, "title") ?: return@mapNotNull null
            // A missing metas array counts as empty, and a section left with no valid items is
            // dropped.
            val items = (s["metas"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull {
                parseMetaPreview(it as? JsonObject ?: return@mapNotNull null, fallbackType)
            }
            // The section id falls back to its title.
            if (items.isEmpty()) null else RelatedSection(str(s, "id") ?: title, title, items)
        }
    }

    fun parsePerson(text: String): PersonDetail? {
        // Returns null on bad JSON, a missing person object or a missing name; the return inside
        // the argument list leaves the whole function.
        val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        val person = root["person"] as? JsonObject ?: return null
        return PersonDetail(
            id = (person["id"] as? JsonPrimitive)?.intOrNull ?: 0,
            name = str(person, "name") ?: return null, photo = str(person, "photo"),
            movies = parsePersonMetas(root, "movies", "movie"),
            series = parsePersonMetas(root, "series", "series")
        )
    }

    /**
     * Movies and series come from the root object, not from person, with "movie" and "series" as
     * fallback types.
     */
    private fun parsePersonMetas(root: JsonObject, key: String, fallbackType: String): List<MetaPreview> =
        (root[key] as? JsonArray).orEmpty().mapNotNull {
            parseMetaPreview(it as? JsonObject ?: return@mapNotNull null, fallbackType)
        }

    fun parsePersonSearch(text: String): List<CastMember>? {
        // Null on bad JSON or a missing people array, unlike the empty list returned when people
        // exists but holds no usable entries.
        val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        val people = root["people"] as? JsonArray ?: return null
        return people.mapNotNull {
            val person = it as? JsonObject ?: return@mapNotNull null
            CastMember(
                id = (person["id"] as? JsonPrimitive)?.intOrNull ?: 0,
                name = str(person, "name") ?: return@mapNotNull null,
                photo = str(person, "photo"), knownFor = str(person, "knownFor")
            )
        }
    }
}
