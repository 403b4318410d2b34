/*
 * Asks one installed addon for a title's metadata, turning any thrown failure into null.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

private suspend fun metaFromAddonsMeta(manager: LibrarySyncManager, addon: InstalledAddon, type: String, id: String): MetaDetail? = runCatching { manager.stremioApi.fetchMeta(addon.baseUrl, type, id) }.getOrNull()
