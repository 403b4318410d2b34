/*
 * Checks each addon id and URL config, then checks in one database transaction that every id is
 * installed and that no different configured URL would be replaced unless this is a rollback. Only
 * rows whose URL or enabled flag differ are then upserted. Any rejection throws instead of
 * returning a failed Result, and a throw inside the transaction leaves the table unchanged. When
 * any row changed, in-memory and database caches are cleared, and the result is the count of
 * changed rows.
 */
package com.zenmelix.app.data

import androidx.room.withTransaction
import com.zenmelix.app.data.db.InstalledAddon

internal suspend fun StreamRepository.restorePortableAddonUrlsBlock(
    configs: Map<String, PortableAddonUrlConfig>,
    allowOverwriteForRollback: Boolean,
): Result<Int> {
    if (configs.size > 1_000) {
        throw IllegalArgumentException("Too many addon URLs in the private snapshot.")
    }
    configs.forEach { (id, config) ->
        if (id.isBlank() || id.length > 300 || id != id.trim() || id.any { it.isISOControl() }) {
            throw IllegalArgumentException("Invalid addon id in the private snapshot.")
        }
        if (config.baseUrl.isBlank() || config.baseUrl.length > 8_192 || !isHttpUrl(config.baseUrl)) {
            throw IllegalArgumentException("Invalid addon URL in the private snapshot.")
        }
        // A locked placeholder URL is accepted only for a rollback, and only when the addon stays
        // disabled.
        if (isLockedAddonUrlPlaceholder(config.baseUrl) && (!allowOverwriteForRollback || config.enabled)) {
            throw IllegalArgumentException(
                "Locked addon placeholders can only be restored from a trusted rollback snapshot."
            )
        }
    }
    val changed = mutableListOf<Pair<InstalledAddon, InstalledAddon>>()
    db.withTransaction {
        val dao = db.addonDao()
        val installed = dao.getAll().associateBy { it.id }
        if (configs.keys.any { it !in installed }) {
            throw IllegalArgumentException(
                "Restore the profile first; addon URL config references addons that are not installed."
            )
        }
        // Every conflict check runs before the first upsert, so one conflicting id aborts the
        // whole restore.
        configs.forEach { (id, config) ->
            val current = installed.getValue(id)
            val locked = isLockedAddonUrlPlaceholder(current.baseUrl)
            if (
                !allowOverwriteForRollback &&
                !locked &&
                current.baseUrl != config.baseUrl &&
                isConfiguredAddonUrl(current.baseUrl)
            ) {
                throw IllegalArgumentException(
                    "Addon '$id' already has a different local URL; refusing to overwrite it."
                )
            }
        }
        configs.forEach { (id, config) ->
            val current = installed.getValue(id)
            // Matching rows are skipped, so restoring three configs where one already matches
            // returns 2.
            if (current.baseUrl != config.baseUrl || current.enabled != config.enabled) {
                val updated = current.copy(baseUrl = config.baseUrl, enabled = config.enabled)
                dao.upsert(updated)
                changed += current to updated
            }
        }
    }
    // Cached manifests, catalogs, trailers, rows and subtitles may still hold the old URLs, so
    // they are dropped, but only when a row actually changed.
    if (changed.isNotEmpty()) {
        manifestCache.clear(); catalogCache = emptyList(); trailersCache = null
        tvRowsMemoryCache = null
        db.catalogCacheDao().clearAll()
        db.subtitleCacheDao().clearAll()
    }
    return Result.success(changed.size)
}
