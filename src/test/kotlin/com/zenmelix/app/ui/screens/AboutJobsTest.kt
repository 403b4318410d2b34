package com.zenmelix.app.ui.screens

import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zenmelix.app.MainActivity
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import io.sentry.Sentry
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import standin.StandInServer

/**
 * About, feedback and the start prompts and crash reports from the app's start,
 * against the stand-in, which offers version 0.14.13 while the app is 0.14.12.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
// The app fetches its remote config (with the announcement) once per process, at its start: created lazily,
// it starts after TestHost's stand-in, as on a device after the network; eagerly it finds no server.
@LazyApplication(LazyLoad.ON)
class AboutJobsTest {
    init {
        TestHost.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) {
        val node = hasText(text) or hasContentDescription(text)
        compose.waitUntil(30_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node).onFirst().performClick()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Past the update prompt and the announcement that waits for it, Settings in the dock, then the Help card. */
    private fun openHelp() {
        tap("Later")
        tap("Got it")
        tap("Settings")
        tap("Help & about")
    }

    @After
    fun offerTheDataFolderUpdate() = StandInServer.offerVersion(null, null)

    @Test
    fun aboutChecksForUpdatesAndOpensLicencesAndPrivacy() {
        openHelp()
        tap("About")
        tap("Privacy Policy")
        val privacy = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("https://www.app-site.example/privacy.html", privacy.dataString)

        tap("Check for update now")
        compose.awaitText("Update available")
        compose.awaitText("0.14.13")
        tap("Later")
        StandInServer.offerVersion(204, "0.14.12")
        tap("Check for update now")
        compose.awaitText("You're on the latest version.")
        val cm = compose.activity.applicationContext.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(false)
        @Suppress("DEPRECATION")
        shadowOf(cm).setActiveNetworkInfo(null)
        tap("Check for update now")
        compose.awaitText("Couldn't check — you're offline.")

        tap("Open source licenses")
        compose.awaitText("kotlinx.coroutines")
    }

    @Test
    fun feedbackIsSentAndAnEmptyMessageIsRefused() {
        openHelp()
        tap("Send feedback")
        compose.awaitText("Found a bug or have an idea?")
        tap("Send feedback")
        compose.awaitText("Please write a message first.")
        compose.onNode(hasSetTextAction() and hasText("Your message")).performTextReplacement("A sleep timer on home, please.")
        compose.onNode(hasSetTextAction() and hasText("Email (optional, for a reply)")).performTextReplacement("me@example.org")
        tap("Send feedback")
        compose.awaitText("Thanks! Your feedback was sent.")
        val stored = URL("https://feedback.zenmelix.example/feedback").readText()
        assertTrue(stored, stored.contains("A sleep timer on home, please.") && stored.contains("me@example.org"))
    }

    @Test
    fun startPromptsOnceThenCrashReportDialogAndOptInReporting() {
        compose.awaitText("Update available", 30_000)
        compose.awaitText("0.14.13")
        tap("Later")
        compose.awaitText("Welcome to the stand-in")
        tap("Got it")

        // A crash caught by the app's own catcher shows its report on the next launch; the
        // version put off with "Later" and the seen announcement stay quiet.
        Thread { throw IllegalStateException("stand-in crash") }.apply { start(); join() }
        compose.activityRule.scenario.recreate()
        compose.awaitText("The app closed unexpectedly")
        compose.awaitText("stand-in crash")
        tap("Close")
        compose.awaitText("Settings")
        Thread.sleep(3_000)
        compose.waitForIdle()
        assertFalse(shows("Update available") || shows("Welcome to the stand-in") || shows("closed unexpectedly"))

        // Opting in starts reporting: the next crash reaches the stand-in's Sentry endpoint.
        fun received() = Regex("\"count\"\\s*:\\s*(\\d+)").find(URL("https://sentry.example/api/0/envelope/").readText())!!.groupValues[1].toInt()
        val before = received()
        tap("Settings")
        tap("Help & about")
        tap("Send crash reports")
        assertTrue(Sentry.isEnabled())
        Thread { throw IllegalStateException("reported crash") }.apply { start(); join() }
        compose.waitUntil(10_000) { received() > before }
        tap("Send crash reports")
        assertFalse(Sentry.isEnabled())
    }
}
