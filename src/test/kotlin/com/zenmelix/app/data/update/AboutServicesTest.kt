/*
 * Tests UpdateChecker, ApkInstaller and PlavioFeedback against HTTPS endpoints served after
 * StandInServer.start(), which runs before each test. The update test steps the skipped version
 * and the auto-check switch through the start check, the minimum-version check and the detailed
 * manual check. The install test pumps the main looper until ApkInstaller calls back, then
 * inspects the installer intent that was started. The feedback test reads back what each endpoint
 * stored through a GET to the same path.
 */
package com.zenmelix.app.data.update

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.PlavioFeedback
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer

/**
 * The update check, "Later" and the APK download against the stand-in server, which offers
 * version 0.14.13 (code 205) while the app is 204; the feedback form and playback feedback reaching
 * the stand-in. Opted-in crash reporting is tested from the app's start (ui/screens/AboutJobsTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AboutServicesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIn() {
        StandInServer.start()
    }

    @Test
    fun checkReportsTheNewerBuildAndLaterSkipsThatVersionAtStartOnly() = runBlocking {
        // The detailed manual check returns a result type; the other checks return the info or
        // null.
        val result = UpdateChecker.checkNowDetailed(app)
        assertTrue("expected an update, got $result", result is UpdateChecker.UpdateCheckResult.Update)
        val info = (result as UpdateChecker.UpdateCheckResult.Update).info
        assertEquals("0.14.13", info.version)
        assertEquals("https://updates.zenmelix.example/apk/zenmelix-0.14.13.apk", info.apkUrl)
        assertTrue(info.notes.isNotBlank())

        // The start check offers it until "Later" skips it; the manual and minimum-version
        // checks still find it.
        assertEquals(info, UpdateChecker.check(app))
        UpdateChecker.skip(app, info.version)
        assertNull(UpdateChecker.check(app))
        // Neither checkMinVersion nor checkNowDetailed below looks at the skipped version.
        assertEquals(info, UpdateChecker.checkMinVersion(app))
        assertTrue(UpdateChecker.checkNowDetailed(app) is UpdateChecker.UpdateCheckResult.Update)

        // With auto-check off the start check stays quiet too.
        UpdateChecker.skip(app, "0.0.0")
        UpdateChecker.setAutoCheckEnabled(app, false)
        assertNull(UpdateChecker.check(app))
        UpdateChecker.setAutoCheckEnabled(app, true)
        assertEquals(info, UpdateChecker.check(app))
    }

    @Test
    fun downloadSavesTheApkAndOpensTheInstaller() {
        val info = runBlocking { UpdateChecker.checkNowDetailed(app) as UpdateChecker.UpdateCheckResult.Update }.info
        // Marks the app as allowed to request package installs, so the installer intent can be
        // started.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        var ready = false
        var error: String? = null
        ApkInstaller.download(app, info.apkUrl, info.version, onReady = { ready = true }, onError = { error = it })
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper in each round so the callbacks posted there can run; the loop
        // stops on ready, on an error or after 10 s.
        while (!ready && error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertNull(error)
        assertTrue(ready)
        val install = shadowOf(app).nextStartedActivity
        assertNotNull(install)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Saved under cacheDir/updates with the version in the file name.
        val apk = java.io.File(app.cacheDir, "updates/zenmelix-0.14.13.apk")
        assertTrue(apk.length() > 0)
    }

    @Test
    fun feedbackFormIsSentAndAnEmptyMessageIsRefused() = runBlocking {
        // A GET on the feedback endpoint returns what it has stored, and that is used to check the
        // POST.
        fun items(): String = URL("https://feedback.zenmelix.example/feedback").readText()
        // A message of only spaces counts as empty and is refused with this text.
        val empty = PlavioFeedback.send(app, "Bug", "   ", "", null)
        assertEquals(PlavioFeedback.SendResult.Failed("Please write a message first."), empty)

        val result = PlavioFeedback.send(app, "Idea", "  A sleep timer on the home screen, please.  ", "me@example.org", listOf("Stand-in HD"))
        assertEquals(PlavioFeedback.SendResult.Sent, result)
        val stored = items()
        // The message is trimmed: the stored text ends right after the period and is followed by
        // the closing quote.
        assertTrue(stored, stored.contains("A sleep timer on the home screen, please.\""))
        assertTrue(stored, stored.contains("me@example.org") && stored.contains("Stand-in HD"))

        // A playback outcome goes to the PlavioHD door's /feedback with the day's token.
        val outcome = FeedbackSupport.Outcome(FeedbackSupport.AttemptIdentity("tt0000001", "Stand-in HD", "https://media.zenmelix.example/clip.mp4"), false, "http_404", null)
        PlavioFeedback.report(app, "https://hd.mediadoor.example/", outcome)
        // The same read-back through a GET, this time on the door's feedback path.
        val door = URL("https://hd.mediadoor.example/feedback").readText()
        assertTrue(door, door.contains("\"failClass\":\"http_404\"") && door.contains("tt0000001"))
    }
}
