/*
 * Looks up a title's logo URL, trying the named addon's metadata first and then metadata from any
 * addon, and returns null when neither yields a non-blank logo.
 */
package com.zenmelix.app.data

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun StreamRepository.logoUrlLookup(addonId: String?, type: String, metaId: String): String? {
        val preferred = if (!addonId.isNullOrBlank()) {
            val addons = runCatching { db.addonDao().getAll() }.getOrDefault(emptyList())
            // The addon must match the id, be enabled and list the meta resource; a failed
            // database read counts as no addons.
            val addon = addons.firstOrNull { it.id == addonId && it.enabled && it.resourceSet.contains("meta") }
            if (addon != null) {
                withTimeoutOrNull(15_000L) {
                    runCatching { api.fetchMeta(addon.baseUrl, type, metaId) }.getOrNull()
                }?.logo?.takeIf { it.isNotBlank() }
            } else null
        } else null
        if (preferred != null) return preferred
        // Fall back to whichever addon can supply the metadata.
        return runCatching { getMetaFromAny(null, type, metaId) }.getOrNull()?.logo?.takeIf { it.isNotBlank() }
    }
