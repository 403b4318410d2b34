// Stand-in for NewPipe Extractor's downloader API (see ../NewPipe.kt): the app subclasses
// Downloader and the extractor sends every request through it.
package org.schabi.newpipe.extractor.downloader

import java.io.IOException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

/** Network access the app provides to the extractor. */
abstract class Downloader {
    /** Performs [request] and returns the whole response. */
    @Throws(IOException::class, ReCaptchaException::class)
    abstract fun execute(request: Request): Response

    @Throws(IOException::class, ReCaptchaException::class)
    fun get(url: String, headers: Map<String, List<String>> = emptyMap()): Response =
        execute(Request("GET", url, headers, null))

    @Throws(IOException::class, ReCaptchaException::class)
    fun post(url: String, headers: Map<String, List<String>>, dataToSend: ByteArray?): Response =
        execute(Request("POST", url, headers, dataToSend))
}

/** One HTTP request, read by the app's Downloader through Java-style accessors. */
class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?,
) {
    fun httpMethod(): String = httpMethod
    fun url(): String = url
    fun headers(): Map<String, List<String>> = headers
    fun dataToSend(): ByteArray? = dataToSend
}

/** The answer to a [Request]; [latestUrl] is the URL after redirects. */
class Response(
    private val responseCode: Int,
    private val responseMessage: String,
    private val responseHeaders: Map<String, List<String>>,
    private val responseBody: String?,
    private val latestUrl: String,
) {
    fun responseCode(): Int = responseCode
    fun responseMessage(): String = responseMessage
    fun responseHeaders(): Map<String, List<String>> = responseHeaders
    fun responseBody(): String = responseBody.orEmpty()
    fun latestUrl(): String = latestUrl

    /** First value of a header, matched case-insensitively. */
    fun getHeader(name: String): String? =
        responseHeaders.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}
