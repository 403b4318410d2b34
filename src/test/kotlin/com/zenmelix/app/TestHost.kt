package com.zenmelix.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * What the device does before the app's own code runs: the stand-in server answers the outside
 * hosts, a video decoder is there (a stand-in: Robolectric has none), and WorkManager is set up
 * as androidx.startup's provider would set it up on a device (Robolectric doesn't run that
 * provider), with WorkManager's test driver.
 */
object TestHost {
    fun start() {
        standin.StandInServer.start()
        standin.StandInCodecs.register()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }
}

/** Waits until [text] shows anywhere on screen, in any window (a substring is enough). */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) {
    onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}
