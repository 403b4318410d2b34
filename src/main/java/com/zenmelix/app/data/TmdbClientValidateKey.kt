/*
 * Treats a key as valid when a configuration request made with it returns without throwing; a
 * blank key is rejected without a request, and cancellation propagates.
 */
package com.zenmelix.app.data

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun validateTmdbKey(apiKey: String): Boolean {
    if (apiKey.isBlank()) return false
    return runCatching {
        val url = TmdbClient.authed(
            "https://api.themoviedb.org/3/configuration?api_key=$apiKey",
            apiKey,
        )
        BoundedHttp.get(url, TmdbClient.authHeaders(apiKey))
        true
    }.getOrElse { if (it is CancellationException) throw it else false }
}
