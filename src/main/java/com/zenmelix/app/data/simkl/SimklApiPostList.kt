package com.zenmelix.app.data.simkl

import okhttp3.RequestBody.Companion.toRequestBody

/** POSTs a list of items; returns true on success or when there is nothing to post. */
internal suspend fun SimklApi.postList(
    entries: List<SimklApi.ListEntry>,
    withStatus: Boolean,
    token: String,
    url: String,
): Boolean {
    // Empty input counts as success without any network call.
    if (entries.isEmpty()) return true
    val body = entriesBody(entries, if (withStatus) "plantowatch" else null)
    val request = authedRequest(token, url)
        .post(body.toString().toRequestBody(SimklApi.JSON))
        .build()
    // Any thrown error reports false rather than propagating.
    return try { client.newCall(request).execute().use { it.isSuccessful } } catch (_: Exception) { false }
}
