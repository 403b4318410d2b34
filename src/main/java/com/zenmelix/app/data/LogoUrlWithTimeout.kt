/*
 * Caps the whole logo lookup, both attempts included, at 12 seconds, and yields null when time
 * runs out.
 */
package com.zenmelix.app.data

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun StreamRepository.logoUrlWithTimeout(addonId: String?, type: String, metaId: String): String? =
    withTimeoutOrNull(12_000L) { logoUrlLookup(addonId, type, metaId) }
