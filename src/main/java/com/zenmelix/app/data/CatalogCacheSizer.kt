/*
 * Shrinks a list of catalog previews until its JSON from CatalogCodec.encodeMetas fits a UTF-8
 * byte budget. It first halves the list from the end, then truncates the fields of the last
 * remaining item, and finally falls back to an empty array.
 */
package com.zenmelix.app.data

internal object CatalogCacheSizer {

    fun encode(items: List<MetaPreview>, maxBytes: Int): String {
        require(maxBytes > 0)
        var list = items
        var json = CatalogCodec.encodeMetas(list)
        while (json.encodeBytes() > maxBytes && list.isNotEmpty()) {
            if (list.size > 1) {
                // Halving trims from the tail, so 10 items become 5, then 3, 2 and 1.
                val drop = maxOf(1, list.size / 2)
                list = list.dropLast(drop)
                json = CatalogCodec.encodeMetas(list)
            } else {
                // Dernier élément : on tronque ses champs avant d'abandonner
                val m = list.single()
                val slim = m.copy(
                    id = m.id.take(512),
                    type = m.type.take(64),
                    name = m.name.take(256),
                    poster = m.poster?.take(2000),
                    background = m.background?.take(2000),
                    logo = m.logo?.take(2000),
                    description = m.description?.take(2000),
                    releaseInfo = m.releaseInfo?.take(256),
                    imdbRating = m.imdbRating?.take(64),
                    genres = m.genres.take(50).map { it.take(128) },
                )
                json = CatalogCodec.encodeMetas(listOf(slim))
                if (json.encodeBytes() <= maxBytes) return json
                // If even the truncated item is too large, the loop ends with an empty list.
                list = emptyList()
                json = CatalogCodec.encodeMetas(list)
            }
        }
        // Returns a literal empty array if even the encoded empty list is over maxBytes.
        return if (json.encodeBytes() > maxBytes) "[]" else json
    }

    private fun String.encodeBytes(): Int = toByteArray(Charsets.UTF_8).size
}
