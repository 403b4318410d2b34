/*
 * Sends an authenticated JSON POST to a Simkl path and maps the outcome to a WriteResult. The
 * local execute helper lets a rate-limited 400 be sent once more after three seconds. Other
 * failures carry the status code and error body, and exceptions other than cancellation become a
 * code -1 failure.
 */
package com.zenmelix.app.data.simkl

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** POST JSON and report success along with the server's error body. */
internal suspend fun SimklApi.postJsonResult(
    token: String,
    path: String,
    body: JSONObject,
): SimklApi.WriteResult {
    fun execute(): okhttp3.Response {
        val request = authedRequest(token, "https://api.simkl.com$path")
            .post(body.toString().toRequestBody(SimklApi.JSON))
            .build()
        return client.newCall(request).execute()
    }
    // Reading the body can throw or find none; either case yields an empty string.
    fun Response.errorBody(): String = runCatching { this.body?.string() }.getOrNull().orEmpty()

    return try {
        execute().use { response ->
            if (response.isSuccessful) return SimklApi.WriteResult(true, "Done on Simkl.")
            val detail = response.errorBody()
            // A 400 rate-limit response is retried once after a short back-off.
            if (response.code == 400 && detail.contains("rate_limit")) {
                delay(3_000)
                execute().use { retry ->
                    return if (retry.isSuccessful) SimklApi.WriteResult(true, "Done on Simkl.")
                    else simklFailure(retry.code, retry.errorBody())
                }
            }
            simklFailure(response.code, detail)
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a network failure.
        throw e
    } catch (_: Exception) {
        SimklApi.WriteResult(false, simklErrorMessage(-1))
    }
}
