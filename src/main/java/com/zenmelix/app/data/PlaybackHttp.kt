/*
 * Builds OkHttp clients and Media3 data-source factories for playback. All of them share one
 * connection pool and strip non-transport headers from any request that leaves the starting URL's
 * origin. client parses that origin once and installs scopedRequest as a network interceptor.
 * factory attaches default headers to such a client, and warmUp sends a one-byte range request
 * through one.
 */
package com.zenmelix.app.data

import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object PlaybackHttp {
    /**
     * Lowercase names; anything else, such as Authorization or Cookie, is dropped off-origin.
     */
    private val transportHeaders = setOf("user-agent", "accept", "accept-encoding", "range", "icy-metadata", "cache-control")
    /**
     * Shared by every client built here so connections are reused, keeping up to 5 idle ones for 5
     * minutes.
     */
    private val sharedPool = ConnectionPool(5, 5, TimeUnit.MINUTES)

    /**
     * A null left, from an unparsable origin, never matches, so every request is then scoped.
     */
    internal fun sameOrigin(left: HttpUrl?, right: HttpUrl): Boolean =
        left != null && left.scheme == right.scheme && left.host == right.host && left.port == right.port

    // Requests leaving the origin keep only transport-level headers.
    internal fun scopedRequest(request: Request, origin: HttpUrl?): Request {
        if (sameOrigin(origin, request.url)) return request
        return request.newBuilder().apply {
            request.headers.names()
                .filter { it.lowercase() !in transportHeaders && it.lowercase() != "host" }
                .forEach(::removeHeader)
        }.build()
    }

    internal fun client(originUrl: String): OkHttpClient {
        val origin = originUrl.toHttpUrlOrNull()
        return OkHttpClient.Builder()
            .connectionPool(sharedPool)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followSslRedirects(false)
            .addNetworkInterceptor { chain -> chain.proceed(scopedRequest(chain.request(), origin)) }
            .build()
    }

    fun factory(originUrl: String, headers: Map<String, String>, forceSeek: Boolean = false): OkHttpDataSource.Factory {
        val baseClient = client(originUrl)
        val callFactory = if (forceSeek) ForceSeekHttp.wrap(baseClient) else baseClient
        // These defaults go on every request, and the interceptor strips them on off-origin hops.
        return OkHttpDataSource.Factory(callFactory).setDefaultRequestProperties(headers)
    }

    suspend fun warmUp(url: String) {
        withContext(Dispatchers.IO) {
            // Any failure is swallowed and the body read is discarded.
            runCatching {
                client(url).newCall(Request.Builder().url(url).header("Range", "bytes=0-0").build()).execute().use { response ->
                    response.body?.source()?.let { source ->
                        runCatching { source.read(ByteArray(4_096)) }
                    }
                }
            }
        }
    }
}
