/*
 * Wraps the repository's favorite toggle in one suspend call that takes the title's addon, type,
 * id, name and optional poster.
 */
package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamRepository

/**
 * Toggles the title's favorite mark via [StreamRepository.toggleFavorite].
 */
internal suspend fun toggleFavoriteFromSheet(
    repository: StreamRepository,
    addonId: String,
    type: String,
    metaId: String,
    name: String,
    poster: String?,
) {
    repository.toggleFavorite(addonId, type, metaId, name, poster)
}
