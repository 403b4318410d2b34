package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

/** Per-addon, per-title related call; any failure yields null. */
private suspend fun StreamRepository.fetchRelatedSections(
    addon: InstalledAddon,
    type: String,
    canonId: String,
): List<RelatedSection>? =
    runCatching { api.fetchRelated(addon.baseUrl, type, canonId) }.getOrNull()
