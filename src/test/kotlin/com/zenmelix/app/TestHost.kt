package com.zenmelix.app

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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

/** Whether the search field's spinner shows: a search is still running. */
fun ComposeTestRule.searching() =
    onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate), true).fetchSemanticsNodes().isNotEmpty()

/**
 * On the search screen: types [query] and opens the first title named [name] once the search is
 * done (the field's spinner gone: the cast row comes last and moves the grid under a tap).
 */
fun ComposeTestRule.openSearchResult(name: String, query: String = name) {
    waitUntil(20_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction()).performTextInput(query)
    val result = hasText(name) and !hasSetTextAction()
    waitUntil(20_000) {
        onAllNodes(result, true).fetchSemanticsNodes().isNotEmpty() && !searching()
    }
    onAllNodes(result, true)[0].performClick()
}
