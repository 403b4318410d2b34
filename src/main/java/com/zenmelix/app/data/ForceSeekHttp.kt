package com.zenmelix.app.data

import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody

/**
 * "Force seek on any stream": lets the player jump on sources whose servers don't honour range
 * requests. A ranged request that the server answers with the whole file (200), or refuses
 * (416 or another error), is sent again without the range and the bytes before the wanted
 * offset are read and dropped, so the player still gets a 206 starting where it asked. Far
 * jumps on such hosts therefore take longer and use extra data.
 */
object ForceSeekHttp {
    private val RANGE = Regex("""bytes=(\d+)-(\d*)""")

    /** A call factory over [client] that serves range requests as described above. */
    fun wrap(client: OkHttpClient): Call.Factory =
        client.newBuilder().addInterceptor(Interceptor { chain -> intercept(chain) }).build()

    internal fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val match = request.header("Range")?.let { RANGE.matchEntire(it.trim()) }
        val start = match?.groupValues?.get(1)?.toLongOrNull() ?: return chain.proceed(request)
        val first = chain.proceed(request)
        // A server that honours the range (or a range from byte 0) needs no help.
        if (first.code == 206 || start == 0L) return first
        val full = if (first.code == 200) {
            first
        } else {
            first.close()
            chain.proceed(request.newBuilder().removeHeader("Range").build())
        }
        if (full.code != 200) return full
        val body = full.body ?: return full
        val total = body.contentLength()
        if (total in 0..start) {
            // Asking past the end: answer as the server should have.
            full.close()
            return full.newBuilder()
                .code(416).message("Range Not Satisfiable")
                .body(ByteArray(0).toResponseBodyCompat())
                .build()
        }
        val source = body.source()
        source.skip(start)
        val remaining = if (total >= 0) total - start else -1L
        return full.newBuilder()
            .protocol(full.protocol.takeIf { it != Protocol.HTTP_1_0 } ?: Protocol.HTTP_1_1)
            .code(206).message("Partial Content")
            .apply {
                // With an unknown total the player reads to the end of the body.
                if (total >= 0) {
                    header("Content-Range", "bytes $start-${total - 1}/$total")
                    header("Content-Length", remaining.toString())
                } else {
                    removeHeader("Content-Range")
                    removeHeader("Content-Length")
                }
            }
            .body(source.asResponseBody(body.contentType(), remaining))
            .build()
    }

    private fun ByteArray.toResponseBodyCompat() = okio.Buffer().write(this).asResponseBody(null, size.toLong())
}
