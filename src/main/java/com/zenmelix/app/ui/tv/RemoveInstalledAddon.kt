/*
 * Removes an installed add-on by passing only its id to the repository.
 */
package com.zenmelix.app.ui.tv

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.InstalledAddon

suspend fun removeInstalledAddon(repository: StreamRepository, addon: InstalledAddon) {
    repository.removeAddon(addon.id)
}
