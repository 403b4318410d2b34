/*
 * Describes one artwork backfill target and the callback that saves updated artwork.
 */
package com.zenmelix.app.data

data class ArtworkJob(
    val type: String,
    val metaId: String,
    val poster: String?,
    val logo: String?,
    val write: suspend (String?, String?) -> Unit,
)
