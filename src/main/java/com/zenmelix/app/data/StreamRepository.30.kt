package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    private val db: AppDatabase,
    private val api: StremioApi = StremioApi()
) {
    /**
     * Removes preinstalled addons whose id or base URL matches a retired addon, then marks
     * the retired ids and the removed ids as preinstall-done.
     */
    suspend fun removeRetiredPreinstalledAddons() {
        withContext(Dispatchers.IO) {
            // Retired ids removed whenever their row is preinstalled.
            val userAdded =
                mapOf(
                    "community.plaviohd.private" to "https://addon.plavio.site",
                    "org.stremio.opensubtitlesv3" to "https://opensubtitles-v3.strem.io",
                    "com.subsense.nepiraw" to "https://subsense.nepiraw.com",
                    "com.linvo.cinemeta" to "https://v3-cinemeta.strem.io"
                )
            // Retired ids removed only while their row is preinstalled and disabled.
            val legacySeed =
                mapOf(
                    "com.cncverse.stremiobridge" to "https://cncverse.dpdns.org",
                    "com.penguplay" to "https://pengu.uk",
                    "org.boringways.pipe" to "https://pipe.boringways.workers.dev/eyJzdCI6Imh0dHAifQ"
                )
            val userBases = userAdded.values.map { normalizeRetiredBase(it) }.toSet()
            val seedBases = legacySeed.values.map { normalizeRetiredBase(it) }.toSet()
            val toRemove = linkedSetOf<String>()
            for (row in db.addonDao().getAll()) {
                val base = normalizeRetiredBase(row.baseUrl)
                val matchesUser = userAdded.containsKey(row.id) || base in userBases
                val matchesSeed = legacySeed.containsKey(row.id) || base in seedBases
                val retiredOldSeed = matchesSeed && row.preinstalled && !row.enabled
                val retiredOldUserRow =
                    matchesUser && row.preinstalled
                when {
                    retiredOldUserRow || (!matchesUser && retiredOldSeed) -> {
                        toRemove.add(row.id)
                        removeAddon(row.id)
                    }
                }
            }
            // Mark the retired and removed ids as preinstall-done.
            (
                userAdded.keys + legacySeed.keys + toRemove
            ).forEach { settings.setPreinstallDone(it) }
        }
    }

    private fun normalizeRetiredBase(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        return try {
            val uri = URI(trimmed)
            val scheme = uri.scheme?.lowercase() ?: return trimmed.lowercase()
            val host = uri.host?.lowercase() ?: return trimmed.lowercase()
            val path = (uri.path ?: "").removeSuffix("/manifest.json").trimEnd('/')
            val port = if (uri.port >= 0) ":${uri.port}" else ""
            "$scheme://$host$port$path"
        } catch (_: Exception) {
            trimmed.lowercase()
        }
    }

    /** Does nothing. */
    suspend fun removePreinstalledPublicHd() {
    }

    /** Installs the bundled addons whose ids are not yet marked as preinstall-done. */
    suspend fun ensureBundledAddons() {
        withContext(Dispatchers.IO) {
            for (manifestUrl in listOf("https://hdhub.thevolecitor.qzz.io/manifest.json")) {
                try {
                    val base = StremioApi.normalizeBaseUrl(manifestUrl)
                    val manifest = addonRequest { api.fetchManifestAtUrl(base) }
                    val existing =
                        db.addonDao().getAll().firstOrNull { it.id == manifest.id }
                    // Skip ids already marked as preinstall-done.
                    if (settings.isPreinstallDone(manifest.id)) continue
                    if (existing != null) {
                        settings.setPreinstallDone(manifest.id)
                        continue
                    }
                    addAddonFromUrl(manifestUrl).onSuccess { a ->
                        db.addonDao().upsert(
                            a.copy(
                                enabled = true,
                                preinstalled = false
                            )
                        )
                        settings.setPreinstallDone(manifest.id)
                    }
                } catch (e: Exception) {
                    // Skip this addon and go on with the next one.
                }
            }
        }
    }

    /**
     * Encodes [items] as metas JSON of at most 900000 UTF-8 bytes by dropping items and,
     * for a single remaining item, clipping its fields.
     */
    private fun cappedItemsJson(items: List<MetaPreview>): String {
        fun bytes(s: String): Int = s.toByteArray(Charsets.UTF_8).size

        var fitted = items
        var json = CatalogCodec.encodeMetas(fitted)
        while (bytes(json) > 900_000 && fitted.isNotEmpty()) {
            if (fitted.size > 1) {
                val drop = maxOf(1, fitted.size / 2)
                fitted = fitted.dropLast(drop)
            } else {
                val m = fitted.single()
                val clipped =
                    m.copy(
                        name = m.name.take(256),
                        description = m.description?.take(2000),
                        poster = m.poster?.take(2000),
                        background = m.background?.take(2000),
                        logo = m.logo?.take(2000)
                    )
                fitted = listOf(clipped)
                json = CatalogCodec.encodeMetas(fitted)
                if (bytes(json) <= 900_000) return json
                fitted = emptyList()
            }
            json = CatalogCodec.encodeMetas(fitted)
        }
        if (bytes(json) > 900_000) return "[]"
        return json
    }

    // ---------------- Backup ----------------

    /**
     * Build a backup JSON string on [Dispatchers.IO]. Failures other than cancellation are
     * returned as a failed [Result].
     */
    suspend fun exportBackupJson(
        enabledCategories: Set<String>? = null,
        includePrivateAddonUrls: Boolean = false
    ): Result<String> =
        try {
            withContext(Dispatchers.IO) {
                Result.success(buildBackupJson(this@StreamRepository, enabledCategories, includePrivateAddonUrls))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    companion object
}
