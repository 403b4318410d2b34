package com.zenmelix.app.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Answers "is this key accepted, rejected, or are we unable to tell?" by sending the key to a
 * read-only account/info endpoint of the service in the way that service accepts it.
 *
 * A *rejection* comes from a 4xx status or a service-specific auth error in the body; anything
 * inconclusive (no network, 5xx, an unexpected response shape) is reported as UNREACHABLE.
 */
object KeyValidation {
    // "working" | "rejected" | "unreachable"
    const val WORKING = "working"
    const val REJECTED = "rejected"
    const val UNREACHABLE = "unreachable"

    // Bounded connect/read/call timeouts so a probe never hangs.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(16, TimeUnit.SECONDS)
        .build()

    /**
     * Outcome order: any 2xx is WORKING, then a body marker means REJECTED, then any other 4xx is
     * REJECTED, and everything else, including exceptions, is UNREACHABLE.
     */
    private suspend fun probe(
        url: String,
        headers: Map<String, String> = emptyMap(),
        invalidKeyBodyMarker: String? = null,
    ): String = withContext(Dispatchers.IO) {
        // CancellationException propagates: a cancelled probe is not a transport failure,
        // so it must not be reported as "unreachable".
        try {
            val builder = Request.Builder().url(url).get()
            builder.header("Accept", "application/json")
            headers.forEach { (name, value) -> builder.header(name, value) }
            // `use` closes the response on every return path, including the early WORKING and
            // REJECTED returns.
            client.newCall(builder.build()).execute().use { response ->
                if (response.code in 200 until 300) return@use WORKING
                // A non-2xx response whose body contains the marker is a rejection regardless
                // of the exact status code.
                if (invalidKeyBodyMarker != null &&
                    response.peekBody(512).string().contains(invalidKeyBodyMarker, ignoreCase = true)
                ) return@use REJECTED
                // Reached only for a non-2xx reply without the marker; for example 401 gives
                // REJECTED and 503 gives UNREACHABLE.
                when (response.code) {
                    in 400 until 500 -> REJECTED
                    else -> UNREACHABLE
                }
            }
        } catch (e: java.util.concurrent.CancellationException) {
            throw e
        } catch (e: Exception) {
            UNREACHABLE
        }
    }

    /** TMDB accepts a v3 key as the `api_key` query parameter and a v4 token (JWT, starting
     *  with "eyJ" or longer than 40 characters) as a Bearer header. */
    suspend fun tmdb(key: String): String {
        val k = key.trim()
        // For example, a 32-character key goes in the query string, while a 41-character key or
        // any "eyJ..." token is sent as Bearer.
        val isV4OrJWT = k.startsWith("eyJ") || k.length > 40
        return if (isV4OrJWT) {
            probe("https://api.themoviedb.org/3/configuration", mapOf("Authorization" to "Bearer $k"))
        } else {
            // URLEncoder does form encoding, so a space in the key becomes "+".
            probe("https://api.themoviedb.org/3/configuration?api_key=" + URLEncoder.encode(k, "UTF-8"))
        }
    }

    /** MDBList takes the key as a query parameter; the probe looks up a fixed title and treats
     *  an "Invalid API key" body as a rejection. */
    suspend fun mdblist(key: String): String =
        probe(
            "https://mdblist.com/api/?i=tt1375666&apikey=" +
                URLEncoder.encode(key, "UTF-8"),
            invalidKeyBodyMarker = "Invalid API key",
        )

    suspend fun torbox(key: String): String =
        probe("https://api.torbox.app/v1/api/user/me", mapOf("Authorization" to "Bearer $key"))

    suspend fun realDebrid(key: String): String =
        probe("https://api.real-debrid.com/rest/1.0/user", mapOf("Authorization" to "Bearer $key"))

    /**
     * Lets [classify] judge the outcome from both the HTTP status and the response body, for
     * services that report their own verdict inside the JSON.
     */
    private suspend fun probeWithBody(
        url: String,
        headers: Map<String, String> = emptyMap(),
        postForm: Map<String, String>? = null,
        classify: (status: Int, body: String) -> String,
    ) = withContext(Dispatchers.IO) {
        // Same CancellationException handling as probe(): a cancelled request propagates.
        try {
            val builder = Request.Builder().url(url)
            builder.header("Accept", "application/json")
            headers.forEach { (k, v) -> builder.header(k, v) }
            // A null form means GET; even an empty map switches the request to POST.
            if (postForm != null) {
                val form = FormBody.Builder()
                postForm.forEach { (k, v) -> form.add(k, v) }
                builder.post(form.build())
            } else {
                builder.get()
            }
            // A missing body reaches classify as "", which jsonOrNull turns into null.
            client.newCall(builder.build()).execute().use { response ->
                classify(response.code, response.body?.string().orEmpty())
            }
        } catch (e: java.util.concurrent.CancellationException) {
            throw e
        } catch (e: Exception) {
            UNREACHABLE
        }
    }

    /**
     * Any parse failure, including an empty body or a top-level array, yields null, so callers
     * fall back to the status code.
     */
    private fun jsonOrNull(body: String): org.json.JSONObject? = try { org.json.JSONObject(body) } catch (e: Exception) { null }

    suspend fun premiumize(key: String): String =
        probeWithBody(
            "https://www.premiumize.me/api/account/info",
            mapOf("Authorization" to "Bearer $key"),
        ) { status, body ->
            val json = jsonOrNull(body)
            when {
                // A "success" body is checked first, so it wins even when the HTTP status is not
                // 2xx.
                json?.optString("status") == "success" -> WORKING
                // Only an HTTP 401/403, or an explicit auth error code, is a rejection here.
                status == 401 || status == 403 ||
                    json?.optString("code") in setOf("authentication_failed", "permission_denied") -> REJECTED
                else -> UNREACHABLE
            }
        }

    suspend fun allDebrid(key: String): String =
        probeWithBody(
            "https://api.alldebrid.com/v4/user",
            mapOf("Authorization" to "Bearer $key"),
        ) { status, body ->
            val json = jsonOrNull(body)
            // A missing error object gives "", which never matches the AUTH_ prefix.
            val code = json?.optJSONObject("error")?.optString("code") ?: ""
            when {
                json?.optString("status") == "success" -> WORKING
                // An AUTH_* error code is a rejection whatever the HTTP status.
                code.startsWith("AUTH_") -> REJECTED
                // Checked after the body, so a 4xx without an auth code is still a rejection.
                status in 400 until 500 -> REJECTED
                else -> UNREACHABLE
            }
        }

    suspend fun debridLink(key: String): String =
        probeWithBody(
            "https://debrid-link.com/api/v2/account/infos",
            mapOf("Authorization" to "Bearer $key"),
        ) { status, body ->
            val json = jsonOrNull(body)
            val error = json?.optString("error") ?: ""
            when {
                // optBoolean returns false when the field is missing, so only an explicit true is
                // accepted.
                json?.optBoolean("success") == true -> WORKING
                // Auth-failure error names are a rejection whatever the HTTP status.
                error in setOf(
                    "badToken", "hidedToken", "expired_token", "unauthorized_client",
                    "invalid_client", "access_denied",
                ) -> REJECTED
                status in 400 until 500 -> REJECTED
                else -> UNREACHABLE
            }
        }

    suspend fun offcloud(key: String): String {
        // The key goes in the `apikey` query parameter of a POST with an empty form body.
        val db = URLEncoder.encode(key, "UTF-8")
        // Error "NOAUTH" is a rejection; any other error is inconclusive. A reply without an
        // error is accepted either as a JSON object or as a JSON array body.
        fun classify(status: Int, body: String): String = jsonOrNull(body)?.let { json ->
            when {
                json.optString("error").equals("NOAUTH", ignoreCase = true) -> REJECTED
                json.optString("error").isNotBlank() -> UNREACHABLE
                else -> WORKING
            }
        } ?: if (body.trimStart().startsWith("[")) WORKING else UNREACHABLE
        // The empty map is what turns this request into a POST.
        return probeWithBody("https://offcloud.com/api/cloud/history?apikey=$db", postForm = emptyMap(), classify = ::classify)
    }
}
