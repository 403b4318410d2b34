package com.zenmelix.app.data.download

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Response

/**
 * Run a blocking OkHttp [Call.execute] on the IO dispatcher in a way that a
 * coroutine cancellation actually unblocks it.
 *
 * [kotlinx.coroutines.withContext] cancels its block only co-operatively, so a
 * thread parked in `Call.execute` would otherwise keep running. A watcher
 * coroutine parks in [awaitCancellation] and, once it is cancelled before the call returns, calls
 * [Call.cancel], which makes a blocked `execute()` throw. On completion the
 * `finally` tears the watcher down.
 */
internal suspend fun cancellableExecute(call: Call): Response = coroutineScope {
 // UNDISPATCHED starts the watcher inside awaitCancellation before execute begins, so an early
 // cancellation still reaches call.cancel().
 val completed = AtomicBoolean(false)
 val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
 try {
 awaitCancellation()
 } finally {
 if (!completed.get()) call.cancel()
 }
 }
 try {
 withContext(Dispatchers.IO) { call.execute() }.also { completed.set(true) }
 } finally {
 // coroutineScope waits for its children, so without this it would never return.
 watcher.cancel()
 }
}
