package com.zenmelix.app.data.download

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import com.zenmelix.app.data.db.DownloadItem
import java.io.File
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

/** J26 from the app's start: an interrupted download resumed and deleted; Wi-Fi-only waiting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DownloadJobsTest {
    private val clip = File("stubs/data/media/clip.mp4").readBytes()
    private val app: PulseApp

    init {
        TestHost.start()
        app = androidx.test.core.app.ApplicationProvider.getApplicationContext()
        // One DownloadManager per process: a new app (this test's) gets its own, as on a device.
        ReflectionHelpers.setStaticField(DownloadManager::class.java, "instance", null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        setNetwork(wifi = true)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun interruptedDownloadResumesOnTheNextStartAndDeletes() {
        // Left DOWNLOADING with its first 1000 bytes by the previous process; this start finishes it.
        val file = interrupted("i1")
        openDownloads()
        compose.awaitText("Completed", 60_000)
        assertArrayEquals(clip, file.readBytes())
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            app.packageManager.getServiceInfo(ComponentName(app, DownloadService::class.java), 0).foregroundServiceType)

        // Delete removes row and file.
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.awaitText("No downloads yet")
        assertFalse(file.exists())
    }

    @Test
    fun withWifiOnlyAndNoWifiADownloadWaitsAndCancelDropsIt() {
        openDownloads()
        compose.onNodeWithContentDescription("Wi-Fi only downloads").performClick()
        setNetwork(wifi = false)
        back()
        val file = interrupted("w1")
        openDownloads()
        compose.awaitText("Waiting for Wi-Fi")
        Thread.sleep(300)
        assertEquals(1000L, file.length())
        compose.onNodeWithContentDescription("Cancel download").performClick()
        compose.awaitText("No downloads yet")
        assertFalse(file.exists())
    }

    private fun interrupted(id: String): File {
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
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(target) }.isSuccess }
    }

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Settings tab -> Downloads. */
    private fun openDownloads() {
        compose.awaitText("Settings", 60_000)
        compose.onAllNodesWithText("Settings", useUnmergedTree = true)[0].performClick()
        val row = hasText("Downloads") and hasClickAction()
        scrollTo(row)
        compose.onAllNodes(row)[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Wi-Fi only downloads").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun setNetwork(wifi: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
