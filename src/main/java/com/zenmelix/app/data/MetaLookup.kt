package com.zenmelix.app.data

import kotlin.coroutines.cancellation.CancellationException

/**
 * Each job builds its own instance; it holds no cached state.
 */
internal class MetaLookup(private val repository: StreamRepository, private val type: String, private val metaId: String) {
    // Any lookup failure other than cancellation is treated as missing metadata.
    suspend operator fun invoke(): MetaDetail? = runCatching { repository.getMetaFromAny(null, type, metaId) }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
}
