/*
 * Loads an installed addon's manifest from its baseUrl through repository.api.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

internal suspend fun fetchAddonManifest(
    repository: StreamRepository,
    current: InstalledAddon
): AddonManifest? = repository.api.fetchManifest(current.baseUrl)
