/*
 * Reloads the detail screen after resolving the addon id to its base URL.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository

suspend fun DetailViewModel.retryLoadAction(repository: StreamRepository, addonId: String, type: String, metaId: String) {
    load(repository.getAddonBaseUrl(addonId), type, metaId)
}
