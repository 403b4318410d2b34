/*
 * Fetches the manifest at baseUrl directly through the repository's API client.
 */
package com.zenmelix.app.data

internal suspend fun fetchBundledManifest(
    repository: StreamRepository,
    baseUrl: String,
): AddonManifest? = repository.api.fetchManifest(baseUrl)
