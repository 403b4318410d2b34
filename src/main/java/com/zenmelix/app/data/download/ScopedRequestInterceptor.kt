/*
 * Sends every request on through PlaybackHttp.scopedRequest, together with the URL of the call's
 * original request.
 */
package com.zenmelix.app.data.download

import com.zenmelix.app.data.PlaybackHttp
import okhttp3.Interceptor
import okhttp3.Response

class ScopedRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(PlaybackHttp.scopedRequest(chain.request(), chain.call().request().url))
}
