/*
 * Drives MainActivity through its Compose semantics tree: it searches for a title, opens its
 * sources and confirms a download. It then runs the DownloadService by hand, pauses and resumes
 * the download from the Downloads screen, and compares the finished file with the served clip.
 * StandInServer.mediaBytesPerSecond throttles the transfer so the paused state can be reached, and
 * it is reset after each test. DownloadManager's static instance is cleared before the activity
 * starts, so this test works with a new instance.
 */
package com.zenmelix.app.data.download

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import com.zenmelix.app.openSearchResult
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Downloads from the app's start: a stream downloaded from the title's page, with progress, paused and resumed. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DownloadFromDetailTest {
    private val app: PulseApp = ApplicationProvider.getApplicationContext()

    /**
     * Runs before the compose rule launches the activity. Clearing DownloadManager's static
     * instance makes the next get(app) build a new one, and the granted permission lets the
     * service's notification be posted and read from the shadow.
     */
    init {
        TestHost.start()
        ReflectionHelpers.setStaticField(DownloadManager::class.java, "instance", null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    // Effects resume on the main thread, as on a device (see PlayerJobsTest).
    @get:Rule
    val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    @After
    fun fullSpeed() { standin.StandInServer.mediaBytesPerSecond = 0 }

    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Substring matches in the unmerged tree, so text nested inside merged buttons and cards is
     * still found; click takes the first match.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true)[0].performClick()
    private fun desc(d: String) = compose.onAllNodesWithContentDescription(d)[0].performClick()
    /**
     * On timeout the whole semantics tree is printed before the error is rethrown, to show what
     * was on screen instead.
     */
    private fun await(text: String, ms: Long = 30_000) = runCatching { compose.awaitText(text, ms) }.getOrElse {
        println(compose.onAllNodes(isRoot(), true).printToString(maxDepth = Int.MAX_VALUE)); throw it
    }
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * single() fails unless exactly one download row exists, which this test's single download
     * keeps true.
     */
    private fun row() = runBlocking { DownloadManager.get(app).observeAll().first().single() }

    @Test
    fun aStreamDownloadedFromTheTitlePageShowsProgressPausesAndResumes() {
        // At 250 bytes a second the 14 KB clip takes roughly a minute, long enough to see progress
        // and press Pause.
        standin.StandInServer.mediaBytesPerSecond = 250
        // Home -> Search -> the title's page -> All sources -> a source's download capsule.
        await("Popular Movies", 60_000)
        if (shows("Later")) click("Later")
        click("Search")
        compose.openSearchResult("Iron Meadow")
        await("Watch Now")
        desc("All sources")
        // Requires an enabled, clickable node, so a plain or disabled "Download" label is never
        // clicked.
        val capsule = hasText("Download") and hasClickAction() and isEnabled()
        compose.waitUntil(30_000) { compose.onAllNodes(capsule).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(capsule)[0].performClick()
        await("Size:")
        click("Yes, download")
        compose.waitUntil(20_000) { !shows("Download?") }
        // The service has not run yet, so the row may still be queued.
        assertTrue(row().status in listOf("QUEUED", "DOWNLOADING"))

        // The service the dialog started shows the progress in its notification.
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The main looper is idled on each check so the service's posted work runs; notification
        // 1000's text holds the percentage once progress is reported.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); nm.getNotification(1000)?.extras?.getString("android.text")?.contains("% •") == true }

        // Downloads screen (Settings tab): progress, pause, resume, finished.
        for (i in 1..4) { back(); if (runCatching { compose.waitUntil(5_000) { shows("Settings") } }.isSuccess) break }
        click("Settings")
        val downloads = hasText("Downloads") and hasClickAction()
        // The Downloads entry may sit below the fold on a 360x640 screen, so it is scrolled into
        // view first.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(downloads)
        compose.onAllNodes(downloads)[0].performClick()
        await(" KB of 14 KB")
        click("Pause")
        await("Paused")
        // The partial file is shorter than the clip, so the transfer really stopped midway.
        assertTrue(File(row().filePath).length() < File("stubs/data/media/clip.mp4").length())
        // The throttle is lifted before resuming so the rest arrives within the 60 s wait.
        standin.StandInServer.mediaBytesPerSecond = 0
        desc("Resume")
        await("Completed", 60_000)
        // Byte-for-byte equality with the served clip, so a resume that wrote at the wrong offset
        // would fail here.
        assertArrayEquals(File("stubs/data/media/clip.mp4").readBytes(), File(row().filePath).readBytes())
    }
}
