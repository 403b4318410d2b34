package com.zenmelix.app.data

import kotlin.math.abs

/**
 * Search helpers: result identity, cross-addon merging, ranking, query-cache seeding and
 * typo correction.
 */
object SearchSupport {
    /** When set to a valid door, replaces the default hosted search door. */
    @Volatile var searchDoorOverride: String? = null

    fun keylessSearchUrl(query: String): String {
        // An override that fails validation falls back to the default door.
        val head =
            searchDoorOverride
                ?.let { AppConfigSupport.validDoorOrNull(it) }
                ?: "https://door.example/search.json"
        return AppConfigSupport.searchUrl(head, query)
    }

    const val PRIMARY_ADDON_ID = "plavio-primary-search"
    const val TMDB_ADDON_ID = "plavio-tmdb-search"
    const val PRIMARY_SEARCH_NAME = "Plavio Search"

    /** True for rows that come from one of the built-in search addons. */
    fun isPrimary(result: CachedMeta): Boolean = result.addonId == PRIMARY_ADDON_ID || result.addonId == TMDB_ADDON_ID

    /**
     * The digit lookarounds stop a year matching inside a longer number: "12001" yields nothing,
     * "1999-2003" yields 1999.
     */
    private val yearPattern = Regex("""(?<!\d)(18\d{2}|19\d{2}|20\d{2})(?!\d)""")

    /** Lowercased alphanumerics only, single-spaced: the comparison form for titles & queries. */
    fun normalize(raw: String): String =
        raw.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim().replace(Regex("\\s+"), " ")

    /** First standalone year between 1800 and 2099 in a release string, or null. */
    fun yearOf(releaseInfo: String?): Int? {
        if (releaseInfo == null) return null
        return yearPattern.find(releaseInfo)?.value?.toIntOrNull()
    }

    /** Parses an imdbRating string ("8.2" / "8.2/10") to a value in (0, 10], else null. */
    fun ratingOf(imdbRating: String?): Double? {
        if (imdbRating == null) return null
        val value = imdbRating.substringBefore('/').trim().toDoubleOrNull() ?: return null
        // Zero is excluded, along with anything outside 0..10: "8.2/10" gives 8.2, while "0" and
        // "11" give null.
        return value.takeIf { it in 0.0..10.0 && it > 0.0 }
    }

    /** Lowercased type with "tv" folded into "series". */
    private fun mappedType(type: String): String = when (type.lowercase()) {
        "series", "tv" -> "series"
        else -> type.lowercase()
    }

    /**
     * Identity key for cross-addon merging: IMDb ids as is, TMDB ids (`tmdb:<type>:<n>` or
     * `tmdb:<n>`) by type and number, every other id namespaced by its source addon.
     */
    fun identityKey(result: CachedMeta): String {
        val id = result.meta.id.trim().lowercase()
        // The "tt|" prefix keeps IMDb keys apart from the "addon|" and "tmdb|" namespaces.
        if (id.startsWith("tt")) return "tt|$id"
        if (id.startsWith("tmdb:")) {
            // "tmdb:movie:603" gives "tmdb|movie|603"; "tmdb:603" takes its type from the row; a
            // non-numeric last part falls through to the addon key.
            val parts = id.removePrefix("tmdb:").split(":").filter { it.isNotBlank() }
            val number = parts.lastOrNull()?.toIntOrNull()
            if (number != null) {
                val type = when (parts.firstOrNull()) {
                    "movie" -> "movie"
                    "series", "tv" -> "series"
                    else -> mappedType(result.meta.type)
                }
                return "tmdb|$type|$number"
            }
        }
        // Namespacing by addon keeps equal ids from different addons apart.
        return "addon|${result.addonId}|${mappedType(result.meta.type)}|$id"
    }

    /**
     * Blank strings count as missing; name, id and type always come from primary, and popularity
     * is the larger of the two.
     */
    private fun fillMeta(primary: MetaPreview, fallback: MetaPreview): MetaPreview = primary.copy(
        poster = primary.poster?.takeIf { it.isNotBlank() } ?: fallback.poster,
        background = primary.background?.takeIf { it.isNotBlank() } ?: fallback.background,
        logo = primary.logo?.takeIf { it.isNotBlank() } ?: fallback.logo,
        description = primary.description?.takeIf { it.isNotBlank() } ?: fallback.description,
        releaseInfo = primary.releaseInfo?.takeIf { it.isNotBlank() } ?: fallback.releaseInfo,
        imdbRating = primary.imdbRating?.takeIf { it.isNotBlank() } ?: fallback.imdbRating,
        genres = primary.genres.ifEmpty { fallback.genres },
        popularity = maxOf(primary.popularity, fallback.popularity)
    )

    /**
     * Merges [floor] into [primary] by identity key. Rows keep their first-seen position; a
     * later row with the same identity as a primary-search row fills the gaps in that row's
     * metadata, and is otherwise dropped.
     */
    fun mergeByIdentity(primary: List<CachedMeta>, floor: List<CachedMeta>): List<CachedMeta> {
        // With one list empty the other is returned as is, so duplicates within it stay.
        if (primary.isEmpty()) return floor
        if (floor.isEmpty()) return primary
        val merged = LinkedHashMap<String, CachedMeta>()
        // Seed every primary row before touching the floor rows.
        primary.forEach { merged.putIfAbsent(identityKey(it), it) }
        for (candidate in floor) {
            val key = identityKey(candidate)
            val existing = merged[key]
            when {
                existing == null -> merged[key] = candidate
                // A key first seen among the floor rows holds a floor row, so later floor
                // duplicates are simply dropped.
                isPrimary(existing) -> merged[key] =
                    existing.copy(meta = fillMeta(existing.meta, candidate.meta))
                else -> Unit // the first row keeps its place
            }
        }
        return merged.values.toList()
    }

    private fun mergeGroup(candidates: List<CachedMeta>, addonRank: (CachedMeta) -> Int): CachedMeta {
        // Head order: primary rows first, then lower addon rank, higher rating (a missing rating
        // sorts last), newer year.
        val sorted = candidates.sortedWith(
            compareBy<CachedMeta> { if (isPrimary(it)) 0 else 1 }
                .thenBy(addonRank)
                .thenByDescending { ratingOf(it.meta.imdbRating) ?: -1.0 }
                .thenByDescending { yearOf(it.meta.releaseInfo) ?: 0 }
        )
        val head = sorted.first()
        // Gaps are filled in sort order, so a higher-ranked row supplies a value first.
        val meta = sorted.drop(1).fold(head.meta) { acc, next -> fillMeta(acc, next.meta) }
        return head.copy(meta = meta)
    }

    /** A row that is from the primary search or brings a popularity, year or rating. */
    private fun isAnchored(result: CachedMeta): Boolean = isPrimary(result) ||
        result.meta.popularity > 0.0 ||
        yearOf(result.meta.releaseInfo) != null ||
        ratingOf(result.meta.imdbRating) != null

    /** A non-primary row with no popularity, year or rating of its own. */
    private fun isBare(result: CachedMeta): Boolean = !isPrimary(result) &&
        result.meta.popularity == 0.0 &&
        yearOf(result.meta.releaseInfo) == null &&
        ratingOf(result.meta.imdbRating) == null

    /**
     * Drops bare rows whose normalized name matches exactly one anchored row of a different
     * type, folding their metadata into that anchored row.
     */
    private fun foldBareNamesakes(rows: List<CachedMeta>): List<CachedMeta> {
        if (rows.size < 2) return rows
        val groups = rows.indices.groupBy { normalize(rows[it].meta.name) }
        if (groups.values.all { it.size == 1 }) return rows
        val drop = BooleanArray(rows.size)
        val mergedCanon = HashMap<Int, CachedMeta>()
        groups.values.forEach { group ->
            if (group.size < 2) return@forEach
            val anchored = group.filter { isAnchored(rows[it]) }
            // With no anchored row, or with several, the match is ambiguous and the group is left
            // alone.
            if (anchored.size != 1) return@forEach
            val canonical = anchored.single()
            var canon = rows[canonical]
            var changed = false
            for (i in group) {
                if (i == canonical) continue
                val row = rows[i]
                if (!isBare(row)) continue
                // Rows of the same type as the anchored row are kept.
                if (mappedType(row.meta.type) == mappedType(canon.meta.type)) continue
                drop[i] = true
                canon = canon.copy(meta = fillMeta(canon.meta, row.meta))
                changed = true
            }
            if (changed) mergedCanon[canonical] = canon
        }
        if (mergedCanon.isEmpty()) return rows
        return rows.mapIndexedNotNull { i, row ->
            when {
                drop[i] -> null
                // The enriched anchored row keeps its original position.
                mergedCanon[i] != null -> mergedCanon[i]
                else -> row
            }
        }
    }

    /**
     * Groups results by normalized name and type, splits a group by release year when it spans
     * more than one (year-less rows join the latest year), merges each group into one row,
     * folds bare namesakes, then sorts by match tier against the query, popularity, rating,
     * year and finally [addonRank].
     */
    fun rank(
        results: List<CachedMeta>,
        query: String,
        addonRank: (CachedMeta) -> Int = { 2 }
    ): List<CachedMeta> {
        if (results.isEmpty()) return results
        val tier = normalize(query)
        // "tv" and "series" rows with the same name share a group.
        val nameGroups = results.groupBy {
            normalize(it.meta.name).ifEmpty { it.meta.name.trim().lowercase() } to mappedType(it.meta.type)
        }
        val merged = ArrayList<CachedMeta>(nameGroups.size)
        nameGroups.values.forEach { group ->
            if (group.size == 1) {
                merged.add(group[0])
                return@forEach
            }
            val yearGroups = group.groupBy { yearOf(it.meta.releaseInfo) }
            val years = yearGroups.keys.filterNotNull().sorted()
            // With zero or one distinct year the whole group, year-less rows included, becomes one
            // row.
            if (years.size <= 1) {
                merged.add(mergeGroup(group, addonRank))
                return@forEach
            }
            years.forEachIndexed { index, year ->
                val absorb = if (index == years.lastIndex) yearGroups[null].orEmpty() else emptyList()
                merged.add(mergeGroup(yearGroups[year].orEmpty() + absorb, addonRank))
            }
        }
        return foldBareNamesakes(merged).sortedWith(
            compareBy<CachedMeta> { matchTier(tier, it.meta.name) }
                .thenByDescending { it.meta.popularity }
                .thenByDescending { ratingOf(it.meta.imdbRating) ?: -1.0 }
                .thenByDescending { yearOf(it.meta.releaseInfo) ?: 0 }
                .thenBy(addonRank)
        )
    }

    // Tiers the displayed NAME against the query: 0 exact · 1 starts-with · 2 contains (or empty query) · 3 other.
    private fun matchTier(query: String, name: String): Int {
        val n = normalize(name)
        // The query is already normalized; with an empty query every name ties at tier 2.
        if (query.isEmpty()) return 2
        return when {
            n == query -> 0
            n.startsWith(query) -> 1
            n.contains(query) -> 2
            else -> 3
        }
    }

    data class QueryCacheEntry(
        val scope: String,
        val typeKey: String,
        val query: String,
        val storedAtMs: Long,
        val results: List<CachedMeta>
    )

    /**
     * Cached results a search may be seeded with. Only entries of the same scope and type key
     * stored within [ttlMs] count: the exact query's entry wins, else the entry whose query is a
     * prefix of, or extends, the new one with the longest common prefix and closest length,
     * filtered to rows whose name relates to the query.
     */
    fun cacheSeed(
        entries: Collection<QueryCacheEntry>,
        scope: String,
        typeKey: String,
        query: String,
        nowMs: Long,
        ttlMs: Long
    ): List<CachedMeta> {
        val tier = normalize(query)
        if (tier.isEmpty()) return emptyList()
        /**
         * Age must fall in 0..ttlMs inclusive, so an entry stamped later than nowMs never counts.
         */
        val fresh = entries.filter { it.scope == scope && it.typeKey == typeKey && nowMs - it.storedAtMs in 0..ttlMs }
        /**
         * Stored queries are compared with the normalized query, so they must be stored in
         * normalized form to match.
         */
        fresh.firstOrNull { it.query == tier }?.let { return it.results }
        fresh
            .filter { it.query.startsWith(tier) || tier.startsWith(it.query) }
            .maxWithOrNull(
                compareBy<QueryCacheEntry> { commonPrefixLength(it.query, tier) }
                    .thenBy { -kotlin.math.abs(it.query.length - tier.length) }
            )?.results
            ?.let { rows ->
                return rows.filter {
                    val name = normalize(it.meta.name)
                    name.contains(tier) || tier.contains(name) || name.startsWith(tier) || tier.startsWith(name)
                }
            }
        return emptyList()
    }

    internal fun commonPrefixLength(a: String, b: String): Int {
        var count = 0
        while (count < minOf(a.length, b.length) && a[count] == b[count]) count += 1
        return count
    }

    /**
     * Suggests a corrected query. Returns the normalized query when it differs from the trimmed,
     * lowercased input; otherwise replaces the longest token (at least 4 characters) with a
     * dictionary word of 3+ characters that shares its first letter and is one edit away.
     * Returns null when there is no suggestion.
     */
    fun correctionCandidate(query: String, dictionaryTitles: Collection<String>): String? {
        val tier = normalize(query)
        if (tier.length < 4) return null
        // Any punctuation or extra spacing returns the normalized form ("Star-Wars" gives "star
        // wars") without consulting the dictionary.
        if (tier != query.trim().lowercase()) return tier
        val tokens = tier.split(" ").filter { it.isNotBlank() }
        val token = tokens.maxByOrNull { it.length } ?: return null
        if (token.length < 4) return null
        val vocabulary = dictionaryTitles
            .asSequence()
            .flatMap { normalize(it).split(" ").asSequence() }
            .filter { it.length >= 3 }
            .toSet()
        val best = vocabulary
            .asSequence()
            .filter { it != token && it.first() == token.first() }
            .map { it to editDistance(token, it) }
            .filter { it.second == 1 }
            .minWithOrNull(compareBy({ it.second }, { abs(it.first.length - token.length) }))
            ?: return null
        // Every occurrence of the chosen token is replaced.
        return tokens.joinToString(" ") { if (it == token) best.first else it }
    }

    // Optimal string alignment distance (adjacent transpositions count as one edit); a length
    // difference above 2 is returned as is.
    internal fun editDistance(a: String, b: String): Int {
        if (a == b) return 0
        // The length gap is a lower bound on the distance, so returning it keeps the "== 1" filter
        // correct without filling the table.
        if (kotlin.math.abs(a.length - b.length) > 2) return kotlin.math.abs(a.length - b.length)
        val dp = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) dp[i][0] = i
        for (j in 0..b.length) dp[0][j] = j
        for (i in 1..a.length) for (j in 1..b.length) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            var best = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + cost)
            // An adjacent swap such as "ab" against "ba" costs one edit instead of two.
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                best = minOf(best, dp[i - 2][j - 2] + 1)
            }
            dp[i][j] = best
        }
        return dp[a.length][b.length]
    }
}
