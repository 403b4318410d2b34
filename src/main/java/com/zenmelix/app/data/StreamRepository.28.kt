package com.zenmelix.app.data

import com.zenmelix.app.data.db.AddonDao
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.InstalledAddon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(private val db: AppDatabase) {
    private val api = StremioApi()

    /**
     * Fill in missing logo URLs on installed addons by fetching each one's manifest.
     * Failures are ignored per addon, so the remaining addons are still processed.
     */
    suspend fun backfillAddonLogos() = withContext(Dispatchers.IO) {
        val dao: AddonDao = db.addonDao()
        dao.getAll().forEach { addon: InstalledAddon ->
            if (addon.logoUrl.isBlank()) {
                try {
                    val manifest = getApi().fetchManifest(addon.baseUrl)
                    // A blank manifest logo counts as missing, leaving the row blank so a later
                    // backfill retries it.
                    val logo = manifest.logo?.takeIf { it.isNotBlank() }
                    // copy keeps other fields; only logoUrl changes.
                    if (logo != null) dao.upsert(addon.copy(logoUrl = logo))
                } catch (e: Exception) {
                    // Skip this addon and continue with the next one.
                }
            }
        }
    }
}
