/*
 * Fetches one item's metadata from any source, giving up after 30 seconds or on any thrown error.
 * On success it stores the result in libraryMetaCache under "type|metaId" and primes the logo.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.LogoResolver
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun primeMetaCacheEntry(
    repository: StreamRepository,
    type: String,
    metaId: String
) {
    val detail = withTimeoutOrNull(30_000L) {
        runCatching { repository.getMetaFromAny(null, type, metaId) }.getOrNull()
    }
    if (detail != null) {
        libraryMetaCache["$type|$metaId"] = detail
        LogoResolver.prime(type, metaId, detail.logo)
    }
}
