/*
 * Fetches one item's meta details from an addon's baseUrl; any thrown failure becomes null.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

private suspend fun fetchLogoMeta(
    repository: StreamRepository,
    addon: InstalledAddon,
    type: String,
    metaId: String
): MetaDetail? =
    runCatching { repository.api.fetchMeta(addon.baseUrl, type, metaId) }.getOrNull()
