package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

/** Per-addon, per-title related call; any failure yields null. */
internal suspend fun StreamRepository.fetchAddonSections(
    addon: InstalledAddon,
    type: String,
    canonId: String,
): List<RelatedSection>? =
    runCatching { api.fetchRelated(addon.baseUrl, type, canonId) }.getOrNull()
