/*
 * Suspends until the running probe job ends, or returns at once if no job is set.
 */
package com.zenmelix.app.ui.screens

suspend fun DetailViewModel.joinProbeAction() {
    probeJob?.join()
}
