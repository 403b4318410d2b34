package com.zenmelix.app.data

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * MDBList client — "other ratings" (IMDb / Rotten Tomatoes / Metacritic /
 * Trakt / MyAnimeList / …) for a title (by IMDb id) AND list management
 * (read lists and their items, create lists, add/remove items).
 *
 * Every call HARD-times out via okhttp callTimeout. Reads that fail throw
 * with a user-facing message; writes report failure through [WriteResult].
 * The one silence is [ratings] returning null when there is no rating data
 * (a non-tt id, an unparseable body, or no "ratings" array).
 */
class MdbListApi(private val apiKey: String) {

    data class Ratings(
        val imdb: Double? = null,                // 7.2
        val rtCritics: Int? = null,              // 89 (Tomatometer)
        val rtAudience: Int? = null,             // 78 (audience score)
        val metascore: Int? = null,              // Metacritic
        val trakt: Int? = null,                  // community %
        val letterboxd: Double? = null,          // 0-5
        val sources: List<SourceRating> = emptyList(),
    ) {
        /**
         * True only when every named slot is null and no source row was kept.
         */
        val isEmpty: Boolean
            get() = imdb == null && rtCritics == null && rtAudience == null && metascore == null && trakt == null && letterboxd == null && sources.isEmpty()
    }

    /** One rating source as shown to the user. */
    data class SourceRating(
        val key: String,   // internal key: "imdb", "rt_critics", "myanimelist", normalized raw source
        val label: String, // display: "IMDb", "Rotten Tomatoes", "MyAnimeList"
        val text: String,  // formatted value: "95%", "8.1"
    )

    /**
     * itemCount -1 means the response carried no count.
     */
    data class MdbListInfo(val id: String, val name: String, val itemCount: Int = -1)

    /** One title on an MDBList list, identified by its IMDb id. */
    data class MdbListItem(val type: String, val imdbId: String, val title: String)

    /** Outcome of a LIST WRITE (create/add/remove), with a user-facing
     *  message describing what happened. */
    data class WriteResult(val ok: Boolean, val message: String)

    // One call per request within the timeouts; callers surface the failure.
    private val client = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /** GET /?i=<imdbId> → aggregated ratings. Returns null when the id is
     *  not a tt id, the body isn't a JSON object, or it has no "ratings"
     *  array; any non-2xx response or network failure THROWS with a
     *  user-facing message. */
    suspend fun ratings(imdbId: String): Ratings? {
        /**
         * A non-tt id returns null before any network call.
         */
        if (!imdbId.startsWith("tt")) return null
        val (code, body) = getText("/?i=$imdbId")
        // Any non-2xx response is a failure → throw.
        if (code !in 200..299) throw IllegalStateException(errorMessage(code))
        /**
         * This applies only to 2xx responses. A body that is not a JSON object counts as "no
         * data", not as an error.
         */
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val arr = root.optJSONArray("ratings") ?: return null

        var out = Ratings()
        // Normalized internal key per source, in arrival order, dedup pass below.
        val rawByKey = ArrayList<Triple<String, String, Double>>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val raw = o.optString("source")
            val src = raw.lowercase()
            // A value that is neither a number nor a numeric string skips the whole entry, both
            // its slot and its source row. " 7.2 " parses as 7.2.
            val valNum: Number = when (val v = o.opt("value")) {
                is Number -> v
                is String -> v.trim().toDoubleOrNull() ?: continue
                else -> continue
            }
            // Collect EVERY source (known and unknown).
            val rawKey = sourceKeyFor(src)
            // A source with no letters or digits yields an empty key. It also matches no named
            // slot, so it contributes nothing at all.
            if (rawKey.isNotEmpty()) rawByKey.add(Triple(rawKey, raw, valNum.toDouble()))
            // Named slots for the inline chips.
            out = when {
                src == "imdb" -> out.copy(imdb = valNum.toDouble())
                // This must precede the next branch: "rotten tomatoes audience" also contains
                // "tomatoes" and would otherwise overwrite rtCritics.
                src.contains("tomatoes") && src.contains("audience") -> out.copy(rtAudience = valNum.toInt())
                src.contains("tomatoes") || src.contains("rottentomatoes") -> out.copy(rtCritics = valNum.toInt())
                src.contains("metacritic") || src.contains("metascore") -> {
                    // Several Metacritic entries may arrive: an already stored
                    // value of 10 or more wins, and a stored value below 10 is
                    // only replaced by a new value of 10 or more.
                    var mc = valNum.toInt()
                    val known = out.metascore
                    if (known != null) {
                        mc = if (known >= 10) known       // consistent → keep
                             else if (mc < 10) known      // both below 10 — keep stored
                             else mc                      // new value >= 10 → upgrade
                    }
                    out.copy(metascore = mc)
                }
                src == "trakt" -> out.copy(trakt = valNum.toInt())
                src.contains("letterboxd") -> out.copy(letterboxd = valNum.toDouble())
                else -> out
            }
        }
        // Dedup by NORMALIZED key: only the first entry per key is considered,
        // and it is skipped when its named slot has no value.
        val seenKeys = LinkedHashSet<String>()
        val deduped = ArrayList<SourceRating>()
        for ((key, raw, value) in rawByKey) {
            // Only the first entry per normalized key is listed, so a repeated source appears
            // once, in first-arrival order.
            if (!seenKeys.add(key)) continue
            // The text for most known keys comes from the named slot, which holds the last entry
            // seen for that source, or the kept Metacritic value. TMDB, MyAnimeList and unknown
            // keys use the first entry's own value. A null slot drops the source.
            val text = when (key) {
                "imdb" -> out.imdb?.let { formatDecimal(it) }
                "metacritic" -> out.metascore?.let { "$it%" }
                "letterboxd" -> out.letterboxd?.let { formatLetterboxd(it) }
                "trakt" -> out.trakt?.let { "$it%" }
                // TMDB and MyAnimeList read with one decimal.
                "tmdb" -> formatOneDecimal(value)
                "myanimelist" -> formatOneDecimal(value)
                "rt_audience" -> out.rtAudience?.let { "$it%" }
                "rt_critics" -> out.rtCritics?.let { "$it%" }
                else -> formatDecimal(value)  // unknown source: surface raw value rather than drop it
            } ?: continue
            deduped.add(SourceRating(key, labelForSource(key, raw), text))
        }
        out = out.copy(sources = deduped)
        /**
         * Null whenever no slot was filled and no source survived, so callers never get an empty
         * Ratings.
         */
        return if (out.isEmpty) null else out
    }

    /** GET /lists/user?apikey=… → the account's MDBList lists. THROWS
     *  (user-facing message) on any failure. */
    suspend fun lists(): List<MdbListInfo> {
        val (code, body) = getText("/lists/user")
        if (code !in 200..299) throw IllegalStateException(errorMessage(code))
        // A body that is neither a JSON array nor a JSON object makes the constructor throw a
        // JSONException.
        val arr: JSONArray = if (body.trimStart().startsWith("[")) {
            JSONArray(body)
        } else {
            val root = JSONObject(body)
            // An object with neither array returns an empty list, not an error.
            root.optJSONArray("lists") ?: root.optJSONArray("results") ?: return emptyList()
        }
        val out = ArrayList<MdbListInfo>()
        var i = 0
        while (i < arr.length()) {
            arr.optJSONObject(i)?.let { o ->
                val id = o.optString("id").takeIf { it.isNotBlank() }
                    ?: o.optInt("id", 0).takeIf { it > 0 }?.toString()
                if (id != null) out.add(MdbListInfo(
                    id = id,
                    name = o.optString("name", "List"),
                    itemCount = o.optInt("item_count", o.optInt("items_count", -1)),
                ))
            }
            i++
        }
        return out
    }

    /** GET /lists/{id}/items?apikey=… → the titles on one MDBList list,
     *  mapped to [MdbListItem]. Accepts a bare array or an object with an
     *  "items" or "results" array. THROWS on failure. */
    suspend fun listItems(listId: String): List<MdbListItem> {
        val (code, body) = getText("/lists/$listId/items")
        if (code !in 200..299) throw IllegalStateException(errorMessage(code))
        val arr: JSONArray = if (body.trimStart().startsWith("[")) {
            JSONArray(body)
        } else {
            val root = JSONObject(body)
            root.optJSONArray("items") ?: root.optJSONArray("results") ?: return emptyList()
        }
        val out = ArrayList<MdbListItem>()
        var i = 0
        while (i < arr.length()) {
            arr.optJSONObject(i)?.let { o ->
                // The IMDb id is read from "imdb_id" or from "ids.imdb".
                val imdb = o.optString("imdb_id").takeIf { it.startsWith("tt") }
                    ?: o.optJSONObject("ids")?.optString("imdb")?.takeIf { it.startsWith("tt") }
                if (imdb != null) {
                    val mediaType = o.optString("mediatype", o.optString("type", "movie"))
                    // Any media type containing "show", or equal to "series" or "tv", becomes
                    // "series"; everything else, including a missing type, becomes "movie".
                    val mine = if (mediaType.contains("show") || mediaType == "series" || mediaType == "tv") "series" else "movie"
                    out.add(MdbListItem(type = mine, imdbId = imdb, title = o.optString("title", o.optString("name", ""))))
                }
            }
            i++
        }
        return out
    }

    /** POST /lists/create?apikey=… — create an MDBList list. */
    suspend fun createList(name: String): WriteResult {
        // The name is trimmed, and that same trimmed form is the fallback in the success message.
        val body = JSONObject().put("name", name.trim())
        val (code, resp) = postJson("/lists/create", body)
        return if (code in 200..299) {
            val created = runCatching { JSONObject(resp) }.getOrNull()
            // The reported name prefers "list.name", then a top-level "name", then the trimmed
            // input.
            val createdName = created?.optJSONObject("list")?.optString("name")?.takeIf { it.isNotEmpty() }
                ?: created?.optString("name")?.takeIf { it.isNotEmpty() }
            WriteResult(true, "Created “${createdName ?: name.trim()}” on MDBList.")
        } else {
            WriteResult(false, errorMessage(code))
        }
    }

    /** POST /lists/{id}/items/add — add titles to an MDBList list. */
    suspend fun addItems(listId: String, listName: String, items: List<MdbListItem>): WriteResult {
        // An empty list succeeds without a request.
        if (items.isEmpty()) return WriteResult(true, "Nothing to add.")
        val (code, _) = postJson("/lists/$listId/items/add", itemsBody(items))
        return if (code in 200..299) WriteResult(true, "Added to “$listName” on MDBList.")
        else WriteResult(false, errorMessage(code))
    }

    /** POST /lists/{id}/items/remove — remove titles from an MDBList list. */
    suspend fun removeItems(listId: String, listName: String, items: List<MdbListItem>): WriteResult {
        // An empty list succeeds without a request.
        if (items.isEmpty()) return WriteResult(true, "Nothing to remove.")
        val (code, _) = postJson("/lists/$listId/items/remove", itemsBody(items))
        return if (code in 200..299) WriteResult(true, "Removed from “$listName” on MDBList.")
        else WriteResult(false, errorMessage(code))
    }

    private fun itemsBody(items: List<MdbListItem>): JSONObject {
        val arr = JSONArray()
        for (it in items) {
            // This is the reverse of the mapping in listItems(): "series" is sent as "show",
            // anything else as "movie".
            arr.put(JSONObject().put("imdb_id", it.imdbId).put("mediatype", if (it.type == "series") "show" else "movie"))
        }
        return JSONObject().put("items", arr)
    }

    /** One GET attempt; a transport failure comes back as code -1. */
    private suspend fun getText(path: String): Pair<Int, String> = withContext(Dispatchers.IO) {
        // The key is appended to any existing query: "/?i=tt123" becomes "/?i=tt123&apikey=…",
        // "/lists/user" becomes "/lists/user?apikey=…".
        val sep = if (path.contains('?')) "&" else "?"
        val request = Request.Builder()
            .url("$BASE$path${sep}apikey=$apiKey")
            .header("Accept", "application/json")
            .get()
            .build()
        try {
            // `use` closes the response after the body is read in full. A missing body reads as
            // "".
            client.newCall(request).execute().use { resp -> resp.code to (resp.body?.string().orEmpty()) }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of reporting a network
            // failure (-1).
            if (e is CancellationException) throw e
            -1 to ""
        }
    }

    /** POST JSON with the same single-attempt handling as [getText]. */
    private suspend fun postJson(path: String, body: JSONObject): Pair<Int, String> = withContext(Dispatchers.IO) {
        val sep = if (path.contains('?')) "&" else "?"
        val request = Request.Builder()
            .url("$BASE$path${sep}apikey=$apiKey")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody(JSON))
            .build()
        try {
            client.newCall(request).execute().use { resp -> resp.code to (resp.body?.string().orEmpty()) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            -1 to ""
        }
    }

    /** User-facing message for a non-success call (-1 = network failure). */
    private fun errorMessage(code: Int): String = when (code) {
        -1 -> "Couldn't reach MDBList. Check your connection and try again."
        // Both 401 and 403 are treated as a rejected API key.
        401, 403 -> "MDBList didn't accept that API key — check it in Settings → Integrations."
        429 -> "MDBList is rate-limiting — wait a moment and try again."
        else -> "MDBList didn't accept that (HTTP $code)."
    }

    companion object {
        private const val BASE = "https://mdblist.com/api"

        private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

        /** Keys labelled by [labelFor] instead of MDBList's raw source string. */
        private val knownSources = setOf(
            "imdb", "tmdb", "trakt", "letterboxd",
            "rt_critics", "rt_audience", "metacritic", "myanimelist",
        )

        /** Normalize a raw MDBList source string to an internal key. Unknown
         *  sources fall back to their letters and digits. */
        private fun sourceKeyFor(source: String): String = when {
            // Keep these conditions in step with the named-slot `when` in ratings(). A key whose
            // slot never gets filled yields a null text there, and the source is silently dropped.
            source == "imdb" -> "imdb"
            // Audience must be tested before the general "tomatoes" match, or audience scores
            // would be keyed as rt_critics.
            source.contains("tomatoes") && source.contains("audience") -> "rt_audience"
            source.contains("tomatoes") || source.contains("rottentomatoes") -> "rt_critics"
            source.contains("metacritic") || source.contains("metascore") -> "metacritic"
            source == "trakt" -> "trakt"
            source.contains("letterboxd") -> "letterboxd"
            source.contains("themoviedb") || source.contains("tmdb") -> "tmdb"
            source.contains("myanimelist") -> "myanimelist"
            else -> source.filter { it.isLetterOrDigit() }
        }

        /** Display label for an internal key; unknown keys are capitalized. */
        fun labelFor(key: String): String = when (key) {
            "imdb" -> "IMDb"
            "rt_critics" -> "Rotten Tomatoes"
            "rt_audience" -> "RT Audience"
            "metacritic" -> "Metacritic"
            "trakt" -> "Trakt"
            "letterboxd" -> "Letterboxd"
            "tmdb" -> "TMDB"
            "myanimelist" -> "MyAnimeList"
            else -> key.replaceFirstChar { it.uppercase() }
        }

        /** Label for a source: known keys use [labelFor]; any other is built
         *  from MDBList's raw source string, each word capitalized
         *  ("metal critics" → "Metal Critics"), falling back to [labelFor]
         *  when that leaves nothing. */
        private fun labelForSource(key: String, rawSource: String): String {
            // Known keys get fixed labels, so raw spellings like "tomatoes" still read "Rotten
            // Tomatoes".
            if (key in knownSources) return labelFor(key)
            // The raw source is split on anything that isn't a letter or digit: "metal_critics"
            // becomes "Metal Critics".
            val words = rawSource.split(Regex("[^A-Za-z0-9]+")).filter { it.isNotEmpty() }
                .joinToString(" ") { w -> w.lowercase().replaceFirstChar { it.uppercase() } }
            return words.ifBlank { labelFor(key) }
        }

        /** Value as-is, trailing zeros trimmed: "8.1" -> "8.1", "7" -> "7", "7.10" -> "7.1". */
        private fun formatDecimal(value: Double): String {
            // Double.toString always includes a '.', e.g. 7.0 gives "7.0", which then trims to
            // "7".
            val s = value.toString()           // "7.0" for whole values, "8.1" otherwise
            return if ("." in s) s.trimEnd('0').trimEnd('.') else s
        }

        /** "4" when whole, else one decimal — never "4.0". */
        private fun formatLetterboxd(value: Double): String =
            if (value % 1.0 == 0.0) value.toInt().toString() else "%.1f".format(value)

        /** One decimal, zeros kept: "7.4" stays "7.4", "8" reads "8.0". */
        private fun formatOneDecimal(value: Double): String = "%.1f".format(value)
    }
}
