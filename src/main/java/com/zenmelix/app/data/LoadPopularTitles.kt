/*
 * Builds a popular-titles list from cached catalog rows, ordered by how strongly each row's name
 * and id suggest a chart.
 */
package com.zenmelix.app.data

/** Film ve dizi kataloglarından, katalog adına göre puanlanmış ilk [limit] başlık. */
internal suspend fun loadPopularTitles(
    repository: StreamRepository,
    limit: Int,
): List<CachedMeta> {
    val rows = runCatching { repository.loadCatalogRowsCached() }.getOrDefault(emptyList())
    if (rows.isEmpty()) return emptyList()
    // The stable sort keeps load order among equal scores, and distinctBy keeps each id's first
    // occurrence, which comes from its best-scoring row.
    return rows
        .filter { it.type == "movie" || it.type == "series" }
        .map { it to chartScore(it) }
        .filter { it.second > 0 }
        .sortedByDescending { it.second }
        .flatMap { (row, _) ->
            row.items.map { row to it }
        }
        .distinctBy { it.second.id }
        .take(limit)
        .map {
            CachedMeta(
                addonId = it.first.addonId,
                addonName = it.first.addonName,
                addonBaseUrl = it.first.baseUrl,
                meta = it.second,
            )
        }
}

/**
 * Each keyword counts once as a substring: "Top Trending" scores 2+3 = 5, and "stop" also matches
 * "top".
 */
private fun chartScore(row: CatalogRow): Int {
    val blob = "${row.catalogName} ${row.catalogId}".lowercase()
    var points = 0
    if ("trending" in blob) points += 3
    if ("popular" in blob) points += 3
    if ("top" in blob) points += 2
    if ("featured" in blob) points += 1
    return points
}
