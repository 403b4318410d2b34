package com.zenmelix.app.ui.screens

import kotlinx.coroutines.CompletableDeferred

// Suspends until the initial subtitle signal has been completed.
suspend fun awaitInitialSubs(initialSubsSignal: CompletableDeferred<Unit>) {
    // Waits until the signal completes or the calling coroutine is cancelled.
    initialSubsSignal.await()
}
