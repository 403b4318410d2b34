package com.zenmelix.app.data.download

import kotlinx.coroutines.awaitCancellation

import okhttp3.Call

/** Cancels [call] when the enclosing coroutine is cancelled. */
internal suspend fun watchSegmentCall(call: Call) {
    // Suspends until cancelled, then cancels the call on any exit, including normal completion.
    try { awaitCancellation() } finally { call.cancel() }
}
