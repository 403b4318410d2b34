package com.zenmelix.app.data.download

import kotlinx.coroutines.awaitCancellation
import okhttp3.Call

/** Tied to the scope; cancels [call] when the scope is cancelled. */
internal class CancellationWatcher(
    private val call: Call,
) {
    suspend fun watch() {
        try {
            // Never returns normally, so cancel() runs only when the scope is cancelled.
            awaitCancellation()
        } finally {
            call.cancel()
        }
    }
}
