/*
 * Cancels the given OkHttp call once its suspended run is cancelled, then rethrows that
 * cancellation.
 */
package com.zenmelix.app.data.download

import kotlinx.coroutines.awaitCancellation
import okhttp3.Call

private class FetchFileSliceWatcher(private val call: Call) {
    suspend fun run() {
        try {
            awaitCancellation()
        } catch (t: Throwable) {
            call.cancel()
            throw t
        }
    }
}
