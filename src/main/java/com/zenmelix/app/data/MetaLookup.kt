package com.zenmelix.app.data

/**
 * Each job builds its own instance; it holds no cached state.
 */
internal class MetaLookup(private val repository: StreamRepository, private val type: String, private val metaId: String) {
    // Any lookup failure is treated as missing metadata.
    suspend operator fun invoke(): MetaDetail? = runCatching { repository.getMetaFromAny(null, type, metaId) }.getOrNull()
}
