/*
 * Finds streams for a featured title, asking the repository to prefer the title's addon, and keeps
 * the final emitted result.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StreamResult

internal suspend fun loadFeaturedStreamResult(
        repository: StreamRepository,
        item: FeaturedTitle,
        videoId: String
): StreamResult? {
    var latest: StreamResult? = null
    repository
            .streamResultsFlow(
                    type = item.meta.type,
                    videoId = videoId,
                    preferredAddonId = item.addonId
            )
            .collect { value ->
                latest = value
            }
    // Reached only after the flow completes; null if it emitted nothing.
    return latest
}
