package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    private val db: AppDatabase,
) {

    companion object {
        private const val HD_MANIFEST_URL = "https://hd.mediaaddon.example/manifest.json"
        private const val LEGACY_HD_WORKER_MANIFEST_URL = "https://hd-worker.mediaaddon.example/manifest.json"
        private const val LEGACY_HD_VERCEL_MANIFEST_URL = "https://hd-legacy.mediaaddon.example/manifest.json"
        private const val LEGACY_HD_WORKER_BASE_URL = "https://hd-worker.mediaaddon.example"
        private const val LEGACY_HD_VERCEL_BASE_URL = "https://hd-legacy.mediaaddon.example"
        private const val LEGACY_META_VERCEL_BASE_URL = "https://meta-legacy.mediaaddon.example"
        private const val LEGACY_META_VERCEL_MANIFEST_URL = "https://meta-legacy.mediaaddon.example/manifest.json"
    }

    /**
     * Fetches each preinstall manifest, moves stored addons off their legacy base URLs and
     * installs every preinstall addon once. A failure for one addon skips to the next.
     */
    suspend fun ensurePreinstalledAddons() = withContext(Dispatchers.IO) {
        val pmetaUrl = AppConfig.pmetaManifestUrl()
        val preinstallUrls = listOf(
            HD_MANIFEST_URL,
            pmetaUrl,
        )
        preinstallUrls.forEach { url ->
            try {
                val base = StremioApi.normalizeBaseUrl(url)
                val manifest = addonRequest { fetchManifest(base) }
                // Matched by manifest id rather than URL, so an addon stored under a legacy
                // address is still found.
                val existing = db.addonDao().getAll().firstOrNull { installed -> installed.id == manifest.id }
                // Stored base URLs may hold either the manifest URL or the bare host, so both
                // forms of each legacy address are checked.
                if (
                    existing != null &&
                    url == HD_MANIFEST_URL &&
                    (existing.baseUrl == LEGACY_HD_WORKER_MANIFEST_URL ||
                        existing.baseUrl == LEGACY_HD_VERCEL_MANIFEST_URL ||
                        existing.baseUrl == LEGACY_HD_WORKER_BASE_URL ||
                        existing.baseUrl == LEGACY_HD_VERCEL_BASE_URL)
                ) {
                    db.addonDao().upsert(existing.copy(baseUrl = base))
                    // Cached data for this id was fetched from the old base and is dropped.
                    invalidateAddonCaches(existing.id)
                }
                if (
                    existing != null &&
                    url == pmetaUrl &&
                    (existing.baseUrl == LEGACY_META_VERCEL_MANIFEST_URL ||
                        existing.baseUrl == LEGACY_META_VERCEL_BASE_URL)
                ) {
                    db.addonDao().upsert(existing.copy(baseUrl = base))
                    invalidateAddonCaches(existing.id)
                }
                // Migration runs before this check, so it applies even after preinstall has been
                // done.
                if (settings.isPreinstallDone(manifest.id)) return@forEach
                val result = addAddonFromUrl(url)
                result.getOrNull()?.let { addon ->
                    if (existing == null) {
                        db.addonDao().upsert(addon.copy(enabled = true))
                    }
                    // Marked done only when the add succeeds, so a failed add is retried on the
                    // next call.
                    settings.setPreinstallDone(manifest.id)
                }
            } catch (e: Exception) {
                // Skip this addon and continue with the next one.
            }
        }
    }

}
