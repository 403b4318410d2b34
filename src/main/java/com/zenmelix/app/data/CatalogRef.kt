package com.zenmelix.app.data

import java.util.Locale

/** Référence vers un catalogue (type + identifiant + nom). */
data class CatalogRef(
    val type: String,
    val id: String,
    val name: String,
    val extra: List<String> = emptyList(),
) {
    /**
     * Matches "search" case-insensitively, using the root locale.
     */
    val supportsSearch: Boolean get() = extra.map { it.lowercase(Locale.ROOT) }.contains("search")
}
