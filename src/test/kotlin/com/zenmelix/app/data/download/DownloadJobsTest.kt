/*
 * Drives the download feature through MainActivity's real UI under Robolectric, starting from rows
 * written straight into the app database. Each test first calls interrupted(), which writes the
 * first 1000 bytes of clip.mp4 and a DOWNLOADING row. It then navigates Settings → Downloads with
 * openDownloads(), and the app's start-up handling either finishes or holds that download. The
 * init block runs at construction, before the compose rule launches the activity, so the activity
 * starts with the reset DownloadManager singleton, the notification grant and Wi-Fi already in
 * place. Results are checked byte for byte against clip.mp4 and, for playback, through the
 * ExoPlayer found by walking the view tree.
 */
package com.zenmelix.app.data.download

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.platform.app.InstrumentationRegistry
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import com.zenmelix.app.data.db.DownloadItem
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** Downloads from the app's start: an interrupted download resumed and deleted; Wi-Fi-only waiting; the finished notification and offline play. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DownloadJobsTest {
    /**
     * Expected content of every finished download; interrupted() writes only its first 1000 bytes
     * as the partial file.
     */
    private val clip = File("stubs/data/media/clip.mp4").readBytes()
    private val app: PulseApp

    init {
        TestHost.start()
        app = androidx.test.core.app.ApplicationProvider.getApplicationContext()
        // One DownloadManager per process: a new app (this test's) gets its own, as on a device.
        ReflectionHelpers.setStaticField(DownloadManager::class.java, "instance", null)
        // The third test looks up the finished notification and taps it, so the permission is
        // granted before the app starts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Every test starts on Wi-Fi; only the Wi-Fi-only test switches to cellular.
        setNetwork(wifi = true)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Flow: seeded 1000-byte partial plus DOWNLOADING row, then start-up resume, then Completed,
     * then delete through the icon and its confirmation.
     */
    @Test
    fun interruptedDownloadResumesOnTheNextStartAndDeletes() {
        // Left DOWNLOADING with its first 1000 bytes by the previous process; this start finishes it.
        val file = interrupted("i1")
        openDownloads()
        // Waits up to 60 s, enough for the first composition plus fetching the remaining clip.size
        // − 1000 bytes.
        compose.awaitText("Completed", 60_000)
        assertArrayEquals(clip, file.readBytes())
        // Reads DownloadService's declared service type from the package manager, checking it is
        // declared as data sync.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            app.packageManager.getServiceInfo(ComponentName(app, DownloadService::class.java), 0).foregroundServiceType)

        // Delete removes row and file.
        compose.onNodeWithContentDescription("Delete").performClick()
        // Matching by text hits the confirmation button, which is a different node from the icon
        // matched by content description just above.
        compose.onNodeWithText("Delete").performClick()
        compose.awaitText("No downloads yet")
        assertFalse(file.exists())
    }

    /**
     * Order matters: Wi-Fi-only is switched on and the network dropped before the row is seeded,
     * so on reopening Downloads the app finds a DOWNLOADING row it must hold back.
     */
    @Test
    fun withWifiOnlyAndNoWifiADownloadWaitsAndCancelDropsIt() {
        openDownloads()
        compose.onNodeWithContentDescription("Wi-Fi only downloads").performClick()
        setNetwork(wifi = false)
        // Leaves the screen so the next openDownloads() enters it again from Settings.
        back()
        val file = interrupted("w1")
        openDownloads()
        compose.awaitText("Waiting for Wi-Fi")
        // Gives a transfer that started anyway time to write; the file must still hold exactly the
        // 1000 seeded bytes.
        Thread.sleep(300)
        assertEquals(1000L, file.length())
        compose.onNodeWithContentDescription("Cancel download").performClick()
        compose.awaitText("No downloads yet")
        assertFalse(file.exists())
    }

    /**
     * Flow: finish the download, leave the Downloads screen, fire the finished notification,
     * deliver its intent to the running activity, then play the file and watch the player.
     */
    @Test
    fun theFinishedNotificationOpensTheDownloadsWhichPlayTheLocalFile() {
        val file = interrupted("f1")
        openDownloads()
        compose.awaitText("Completed", 60_000)
        back()
        // Backs out until the Downloads screen's Wi-Fi toggle is gone, so the later check shows
        // that the notification tap is what reopens it.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Wi-Fi only downloads").fetchSemanticsNodes().isEmpty() }

        // Tapping "download finished": the system hands its intent to the running (singleTask) activity.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Picks the notification whose title extra equals the row's title "f1" and fires its
        // PendingIntent; single() fails if none or several match.
        nm.allNotifications.single { it.extras.getString("android.title") == "f1" }.contentIntent.send()
        // Robolectric records the started activity instead of delivering it, so the test hands it
        // to the activity itself below.
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // Kept so it can be put back after the tap, because handling the new intent may replace
        // activity.intent.
        val launch = compose.activity.intent
        // Delivered on the UI thread, as the system would deliver onNewIntent to a singleTask
        // activity.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Wi-Fi only downloads").fetchSemanticsNodes().isNotEmpty() }
        compose.awaitText("Completed")
        compose.activity.intent = launch // the rule finds its activity (to close it) by the intent it launched

        // Play opens the app's player on the local file (no network), which plays its video track.
        compose.onNodeWithContentDescription("Play").performClick()
        // The played media item must carry exactly this file URI, so a network URL would not
        // match.
        val uri = "file://" + file.absolutePath
        // Polls up to 300 rounds, each about 40 ms of real sleep plus 250 ms of main-looper time,
        // until the player is on the local URI, playing, has a video track selected and has passed
        // 2 s.
        repeat(300) {
            val p = exo()
            if (p != null && p.currentMediaItem?.localConfiguration?.uri.toString() == uri && p.isPlaying &&
                p.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO) && p.currentPosition >= 2_000) return
            compose.waitForIdle()
            // Clicks away a "Later" or "Got it" prompt whenever one is showing, because the loop
            // cannot know in which round one might appear.
            listOf("Later", "Got it").forEach { if (compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText(it).performClick() }
            Thread.sleep(40)
            // The main looper is paused under Robolectric, so it is advanced by hand to let player
            // callbacks and the position move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        // Reached only when all 300 rounds fail; it reports the URI actually loaded and any player
        // error.
        throw AssertionError("local file not played: ${exo()?.currentMediaItem?.localConfiguration?.uri} ${exo()?.playerError}")
    }

    /**
     * Depth-first search from the window's decor view for the first PlayerView; it returns null if
     * there is none or if its player is not an ExoPlayer.
     */
    private fun exo(): ExoPlayer? {
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)?.player as? ExoPlayer
    }

    /**
     * Writes the state a process killed mid-download would leave: a file with the first 1000 bytes
     * and a DOWNLOADING row with downloadedBytes = 1000 and totalBytes = clip.size, so a resume
     * needs only the rest.
     */
    private fun interrupted(id: String): File {
        // Named after the id inside DownloadManager's downloadsDir(), and the row's fileName and
        // filePath point at this same file.
        val file = File(DownloadManager.get(app).downloadsDir(), "$id.mp4").apply { writeBytes(clip.copyOf(1000)) }
        runBlocking {
            app.database.downloadDao().upsert(
                DownloadItem(
                    id = id, url = "https://media.zenmelix.example/v/$id.mp4", title = id, fileName = file.name,
                    filePath = file.absolutePath, totalBytes = clip.size.toLong(), downloadedBytes = 1000,
                    status = "DOWNLOADING", createdAt = 1L,
                ),
            )
        }
        return file
    }

    // ------------------------------------------------------------------ helpers

    /** Scrolls whichever list holds a node matching [target] to it. */
    private fun scrollTo(target: SemanticsMatcher) = compose.waitUntil(30_000) {
        // Tries every scrollable node because it is not known which list holds the target.
        // performScrollToNode throws when a list has no match, and runCatching turns that into
        // another try within the 30 s wait.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(target) }.isSuccess }
    }

    /**
     * Sends a back press through the activity's dispatcher on the UI thread, as a system back
     * gesture would.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Settings tab -> Downloads. */
    private fun openDownloads() {
        compose.awaitText("Settings", 60_000)
        // Index 0 picks the first node when several unmerged nodes read "Settings".
        compose.onAllNodesWithText("Settings", useUnmergedTree = true)[0].performClick()
        // Requiring a click action keeps plain "Downloads" text, such as a heading, from matching
        // the row.
        val row = hasText("Downloads") and hasClickAction()
        scrollTo(row)
        compose.onAllNodes(row)[0].performClick()
        // The Wi-Fi only toggle is the sign that the Downloads screen is showing.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Wi-Fi only downloads").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Replaces the active network's capabilities with a single transport, Wi-Fi or cellular, which
     * is what the Wi-Fi-only rule is tested against.
     */
    private fun setNetwork(wifi: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
