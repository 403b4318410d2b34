package com.zenmelix.app.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Small JSON GETs with hard limits: every call is bounded by connect/read/call timeouts and the
 * body by [MAX_BODY_BYTES], so a slow or oversized answer fails instead of hanging or filling
 * memory. Blocking: call it off the main thread.
 */
object BoundedHttp {
    const val MAX_BODY_BYTES = 4 * 1024 * 1024

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the body as UTF-8 text. Throws [IOException] on a non-2xx status, a body over the
     * cap, or any transport failure.
     */
    fun get(url: String, headers: Map<String, String> = emptyMap()): String {
        val builder = Request.Builder().url(url).get()
        headers.forEach { (name, value) -> builder.header(name, value) }
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("Empty response")
            // A declared length over the cap fails before anything is read; an unknown length
            // (-1) is checked while streaming.
            if (body.contentLength() > MAX_BODY_BYTES) throw IOException("Response too large")
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            body.byteStream().use { input ->
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    if (out.size() + read > MAX_BODY_BYTES) throw IOException("Response too large")
                    out.write(buf, 0, read)
                }
            }
            return out.toString(Charsets.UTF_8.name())
        }
    }
}
