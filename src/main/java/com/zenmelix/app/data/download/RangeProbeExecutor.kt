/*
 * Runs the wrapped call synchronously, blocking the caller until a response returns.
 */
package com.zenmelix.app.data.download

import okhttp3.Call
import okhttp3.Response

internal class RangeProbeExecutor(
    private val call: Call,
) {
    internal fun execute(): Response = call.execute()
}
