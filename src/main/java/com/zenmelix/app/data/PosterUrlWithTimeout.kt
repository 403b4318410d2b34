/*
 * Bounds the full poster lookup at 12 seconds and returns null if it does not finish in time.
 */
package com.zenmelix.app.data

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun StreamRepository.posterUrlWithTimeout(addonId: String?, type: String, metaId: String): String? =
    withTimeoutOrNull(12_000L) { posterUrlLookup(addonId, type, metaId) }
