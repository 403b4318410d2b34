package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

/**
 * runCatching turns any thrown error, including a failed check below, into a failed Result.
 */
suspend fun StreamRepository.addAddonFromUrlBody(input: String): Result<InstalledAddon> = runCatching {
    // The normalized URL is used for the fetch, the stored baseUrl and the cache removal.
    val url = StremioApi.normalizeBaseUrl(input)
    val m = addonRequest { api.fetchManifest(url) }
    // Refuse to install an addon that provides nothing Pulse can use.
    check(m.hasCatalog || m.hasMeta || m.hasStream || m.hasSubtitles) {
        "This addon doesn't provide catalogs, metadata, streams, or subtitles — there's nothing Pulse can use."
    }
    val dao = db.addonDao()
    val all = dao.getAll()
    // Preserve user preferences (and list position) when the same id is re-added.
    val existing = all.find { it.id == m.id }
    // A new id goes after the highest sortOrder: with orders 0, 1 and 4 it gets 5, and with no
    // addons it gets 0.
    val addon = InstalledAddon(
        id = m.id, name = m.name, version = m.version, description = m.description,
        baseUrl = url, types = m.types.joinToString(","), resources = m.resources.joinToString(","),
        enabled = existing?.enabled ?: true, configurable = m.configurable,
        showOnHome = existing?.showOnHome ?: true,
        logoUrl = m.logo ?: "",
        sortOrder = existing?.sortOrder ?: (all.maxOfOrNull { it.sortOrder } ?: -1) + 1,
        starred = existing?.starred ?: false, addedAt = existing?.addedAt ?: System.currentTimeMillis()
    )
    dao.upsert(addon)
    // Drop the cached manifest for this URL so the new one is used.
    manifestCache.remove(url)
    invalidateAddonCaches(addon.id)
    addon
}
