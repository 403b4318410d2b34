/*
 * Tests DownloadManager directly, along with DownloadsScreen and DownloadService, against HTTPS
 * URLs served after StandInServer.start(). setUp clears the DownloadManager and DatabaseProvider
 * singletons by reflection, grants notification permission and reports Wi-Fi before taking a
 * manager. tearDown restores the segmented threshold, closes the database and clears the
 * singletons again. Tests seed rows with partialRow() and poll the DAO with awaitStatus() or
 * awaitTrue() until the manager's background work moves a row to the expected status, then compare
 * the file with clip.mp4 byte for byte.
 */
package com.zenmelix.app.data.download

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.data.DatabaseProvider
import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.ui.screens.DownloadsScreen
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Downloads the stand-in's clip through [DownloadManager] (one connection, and in parallel
 * segments), resumes a partial file, and checks pause/resume/cancel/delete, Wi-Fi-only waiting,
 * the downloads screen, the service's foreground notification and the "download finished"
 * notification.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val clip = File("stubs/data/media/clip.mp4").readBytes()
    private lateinit var manager: DownloadManager

    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        // Started inside the Robolectric environment, so its TLS context is Conscrypt's too.
        standin.StandInServer.start()
        // Must come before DownloadManager.get(app) below, so get builds an instance for this test
        // instead of returning one left by an earlier test.
        resetSingletons()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        setNetwork(wifi = true)
        manager = DownloadManager.get(app)
    }

    @After
    fun tearDown() {
        // downloadsInParallelSegments lowers this static to 1; putting it back keeps that value
        // from leaking into later tests.
        DownloadManager.segmentedThresholdBytes = 16L * 1024 * 1024
        // runCatching covers a database that is already closed or was never opened in this test.
        runCatching { DatabaseProvider.get(app).close() }
        resetSingletons()
    }

    @Test
    fun downloadsTheWholeClipAndNotifiesWhenFinished() = runBlocking {
        val id = manager.startDownload(CLIP_URL, "Clip 1080p")
        val done = awaitStatus(id, "COMPLETED")
        assertArrayEquals(clip, File(done.filePath).readBytes())
        assertEquals(clip.size.toLong(), done.totalBytes)
        assertEquals(clip.size.toLong(), done.downloadedBytes)
        // activeDownloads can lag behind the row update, so it is polled rather than read once.
        awaitTrue { manager.activeDownloads.value.isEmpty() }

        // The finished notification opens the downloads screen.
        val nm = app.getSystemService(NotificationManager::class.java)
        // single() fails unless exactly one notification is posted at this point.
        val posted = shadowOf(nm).allNotifications.single()
        // savedIntent exposes the Intent wrapped inside the PendingIntent, so its extras can be
        // read without firing it.
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals("downloads", intent.getStringExtra("com.zenmelix.app.OPEN_ROUTE"))

        // A second start of the same URL is refused; delete removes row and file.
        assertTrue(runCatching { manager.startDownload(CLIP_URL, "Clip 1080p") }.isFailure)
        manager.delete(done)
        assertNull(dao().getById(id))
        assertFalse(File(done.filePath).exists())
    }

    @Test
    fun downloadsInParallelSegments() = runBlocking {
        // A 1-byte threshold puts the clip above it, so this download takes the segmented path;
        // tearDown restores the value.
        DownloadManager.segmentedThresholdBytes = 1L
        // A different URL from CLIP_URL, whose body must still equal clip.mp4 for the assertion
        // below.
        val id = manager.startDownload("https://media.zenmelix.example/dl/segmented.mp4", "Segmented")
        val done = awaitStatus(id, "COMPLETED")
        assertArrayEquals(clip, File(done.filePath).readBytes())
    }

    @Test
    fun resumesAPartialFileAndAnInterruptedDownload() = runBlocking {
        // A paused download with the first third on disk continues with a range request.
        val paused = partialRow("p1", "PAUSED")
        // The row starts at downloadedBytes = clip.size / 3; for example, a 3000-byte clip has
        // 1000 bytes on disk and 2000 still to fetch.
        manager.resume(paused.id)
        assertArrayEquals(clip, File(awaitStatus(paused.id, "COMPLETED").filePath).readBytes())

        // A row left DOWNLOADING by a previous process is picked up on the next start.
        val interrupted = partialRow("i1", "DOWNLOADING")
        // Row i1 is picked up only through this call, while p1 above needed an explicit resume().
        manager.recoverInterruptedDownloads()
        assertArrayEquals(clip, File(awaitStatus(interrupted.id, "COMPLETED").filePath).readBytes())
    }

    @Test
    fun wifiOnlyWaitsPauseResumeAndCancelAct() = runBlocking {
        setNetwork(wifi = false)
        manager.setWifiOnlyDownloads(true)
        val id = manager.startDownload(CLIP_URL, "Waiting")
        // A Wi-Fi wait shows as QUEUED with this error text; a QUEUED row without the text does
        // not pass the check.
        val waiting = awaitStatus(id, "QUEUED") { it.error == "Waiting for Wi-Fi" }
        // Gives a transfer that started anyway time to write; the file must stay empty and the id
        // must stay out of activeDownloads.
        delay(300)
        // File.length() is 0 both for an empty file and for a missing one, so this passes either
        // way.
        assertEquals(0L, File(waiting.filePath).length())
        assertFalse(manager.activeDownloads.value.containsKey(id))

        // Still on cellular, so pausing and then resuming must land in the waiting state again
        // instead of starting the transfer.
        manager.pause(id)
        awaitStatus(id, "PAUSED")
        manager.resume(id)
        awaitStatus(id, "QUEUED") { it.error == "Waiting for Wi-Fi" }

        // Wi-Fi comes up: the network watcher starts the waiting download.
        setNetwork(wifi = true)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The callbacks are called by hand after the capabilities are switched to Wi-Fi, so the
        // watcher sees availability with Wi-Fi already set.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        assertArrayEquals(clip, File(awaitStatus(id, "COMPLETED").filePath).readBytes())

        // Cancel removes a waiting download with its file.
        setNetwork(wifi = false)
        val other = manager.startDownload("https://media.zenmelix.example/v/other.mp4", "Other")
        val row = awaitStatus(other, "QUEUED") { it.error == "Waiting for Wi-Fi" }
        manager.cancel(other)
        // Cancel takes effect asynchronously, so the row's removal is polled.
        awaitTrue { dao().getById(other) == null }
        assertFalse(File(row.filePath).exists())
    }

    @Test
    fun downloadsScreenShowsProgressResumesAndDeletes() {
        val item = runBlocking { partialRow("s1", "PAUSED") }
        // Renders DownloadsScreen alone, without an activity, against the same singleton manager
        // and database.
        compose.setContent { DownloadsScreen() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Paused • 33%", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Resume").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Completed").fetchSemanticsNodes().isNotEmpty() }
        assertArrayEquals(clip, File(item.filePath).readBytes())
        compose.onNodeWithContentDescription("Delete").performClick()
        // The second "Delete", matched by text, is the confirmation button, not the icon.
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("No downloads yet").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(File(item.filePath).exists())
    }

    @Test
    fun serviceRunsInTheForegroundAndStopsWhenIdle() {
        val controller = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertNotNull(service.lastForegroundNotification)
        // Advances 3 s of main-looper time first, then keeps advancing in 100 ms steps until
        // stopSelf is seen, for up to 10 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        awaitTrueBlocking { shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); service.isStoppedBySelf }
    }

    // ------------------------------------------------------------------ helpers

    private fun dao() = DatabaseProvider.get(app).downloadDao()

    /**
     * Writes the first clip.size / 3 bytes to the file and upserts a row whose downloadedBytes
     * matches that count, so resuming needs only the remaining two thirds.
     */
    private suspend fun partialRow(id: String, status: String): DownloadItem {
        val part = clip.size / 3
        val file = File(manager.downloadsDir(), "$id.mp4").apply { writeBytes(clip.copyOf(part)) }
        val item = DownloadItem(
            id = id, url = "https://media.zenmelix.example/v/$id.mp4", title = id, fileName = file.name,
            filePath = file.absolutePath, totalBytes = clip.size.toLong(), downloadedBytes = part.toLong(),
            status = status, createdAt = System.currentTimeMillis(),
        )
        dao().upsert(item)
        return item
    }

    /**
     * Polls until the row has the given status and also(row) holds, then returns that same
     * snapshot; callers use also to require the Wi-Fi wait text in error.
     */
    private suspend fun awaitStatus(id: String, status: String, also: (DownloadItem) -> Boolean = { true }): DownloadItem {
        var row: DownloadItem? = null
        // also is evaluated only after the status has matched, so row is non-null at that point.
        awaitTrue { row = dao().getById(id); row?.status == status && also(row!!) }
        return row!!
    }

    private suspend fun awaitTrue(check: suspend () -> Boolean) {
        // Checks every 25 ms and throws TimeoutCancellationException after 20 s.
        withTimeout(20_000) { while (!check()) delay(25) }
    }

    /**
     * Blocking variant for tests that are not in a coroutine, such as the service test driving the
     * main looper.
     */
    private fun awaitTrueBlocking(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            // The two-argument check(...) is the standard library precondition; it throws
            // IllegalStateException("timed out") once 10 s pass without the condition turning
            // true.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun setNetwork(wifi: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Nulls each class's static "instance" field; isAccessible lets the write through whatever the
     * field's visibility is.
     */
    private fun resetSingletons() {
        listOf(DownloadManager::class.java to "instance", DatabaseProvider::class.java to "instance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    companion object {
        /**
         * Its body must equal clip.mp4; starting a download on it twice in one test is refused.
         */
        private const val CLIP_URL = "https://media.zenmelix.example/clip.mp4"
    }
}
