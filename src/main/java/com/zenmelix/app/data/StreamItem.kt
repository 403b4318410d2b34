/*
 * Describes one stream by its required url; every other field, including names, request headers,
 * file details and audio language, defaults to null or empty.
 */
package com.zenmelix.app.data

data class StreamItem(
    val url: String,
    val name: String? = null,
    val title: String? = null,
    val sourceName: String? = null,
    val sourceId: String? = null,
    val headers: Map<String,String> = emptyMap(),
    val infoHash: String? = null,
    val fileIdx: Int? = null,
    val filePath: String? = null,
    val mimeType: String? = null,
    val videoSize: Long? = null,
    val filename: String? = null,
    val resolvedInfoHash: String? = null,
    val audioLanguage: String? = null
)
