/*
 * Executes the wrapped OkHttp call synchronously on the calling thread.
 */
package com.zenmelix.app.data.download

import okhttp3.Call
import okhttp3.Response

internal class CallExecutor(
    private val call: Call,
) {
    internal fun execute(): Response = call.execute()
}
