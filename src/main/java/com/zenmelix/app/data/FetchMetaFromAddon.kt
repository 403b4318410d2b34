/*
 * Asks one addon for a title's metadata, so any thrown error, even cancellation, becomes null.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

internal suspend fun StreamRepository.fetchMetaFromAddon(addon: InstalledAddon, type: String, id: String): MetaDetail? =
    try { api.fetchMeta(addon.baseUrl, type, id) } catch (e: Throwable) { null }
