package com.zenmelix.app.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.input.ImeAction
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.data.AppConfig
import com.zenmelix.app.data.cloud.PlavioAccountManager
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The account's profile picture and the auto-backup at the app's start, from the app's start.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AccountMoreJobsTest {
    companion object {
        /** Coroutine delays off the main thread follow the main looper's clock, so a test can move it. */
        @JvmStatic @BeforeClass
        fun delaysOnTheLooperClock() {
            System.setProperty("kotlinx.coroutines.main.delay", "true")
        }
    }

    init {
        TestHost.start()
    }

    // Effects resume on the main thread, as on a device.
    @get:Rule
    val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    private val app get() = compose.activity.application as PulseApp
    private val email = "more-${UUID.randomUUID().toString().take(8)}@zenmelix.example"

    /** Waits for [done], moving the screen's clock and the looper's as it waits. */
    private fun until(done: () -> Boolean) = compose.waitUntil(30_000) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    private fun waitFor(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun shown(text: String) = waitFor(hasText(text, substring = true))

    private fun tap(text: String) {
        val node = hasText(text) or hasContentDescription(text)
        waitFor(node)
        compose.onAllNodes(node).onFirst().performClick()
    }

    private fun type(label: String, value: String) {
        val field = hasSetTextAction() and hasText(label)
        waitFor(field)
        compose.onNode(field).performTextReplacement(value)
    }

    /** Past the prompts, Settings in the dock, the account card, then a new account. */
    private fun signUp() {
        compose.mainClock.autoAdvance = false
        tap("Later")
        if (AppConfig.current().announcement != null) tap("Got it")
        tap("Settings")
        tap("Not signed in")
        tap("Create account")
        type("Email", email)
        type("User name", "Tester")
        type("Password", "first-pass-1")
        type("Confirm password", "first-pass-1")
        tap("Create account")
        shown("Signed in.")
    }

    /** A small picture in the phone's gallery, served by the content resolver. */
    private fun galleryImage(): Uri {
        val file = File(compose.activity.cacheDir, "face.png")
        ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.parse("content://media/external/images/media/42").also {
            shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(it) { FileInputStream(file) }
        }
    }

    private fun cloudBackupExists() = runBlocking { PlavioAccountManager(app, app.repository).hasCloudBackup().getOrThrow() }

    @Test
    fun presetAvatarAndPhotoAreSetOnTheAccountScreen() {
        signUp()
        tap("T") // the avatar: the user name's initial
        shown("Profile photo")
        tap("Man with cap")
        waitFor(hasContentDescription("Man with cap"))
        assertEquals("preset:man_cap", app.repository.settings.profileAvatar)

        tap("Man with cap")
        tap("Upload photo")
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(galleryImage()))
        waitFor(hasContentDescription("Profile picture"))
        assertEquals("photo", app.repository.settings.profileAvatar)
        assertTrue(app.repository.settings.profilePhotoFile().isFile)
    }

    @Test
    fun autoBackupAtTheNextStartWaitsForThePlayerToClose() {
        val clock = shadowOf(Looper.getMainLooper())
        // This first start, signed out, lets its auto-backup moment pass with nothing due.
        clock.idleFor(Duration.ofSeconds(91))
        signUp()
        tap("Auto backup")
        app.settings.setAutoplay(false) // the player opens paused: moving the clock plays nothing out

        // The user is about to play a title,
        compose.mainClock.autoAdvance = true
        compose.activity.onBackPressedDispatcher.onBackPressed()
        tap("Search")
        val field = hasSetTextAction() and hasImeAction(ImeAction.Search)
        waitFor(field)
        compose.onNode(field).performTextReplacement("Iron Meadow")
        shown("Plavio Search") // the search's own result, under its addon's name
        compose.onAllNodes(hasContentDescription("Iron Meadow") and hasClickAction()).onFirst().performClick()
        tap("Watch Now")
        shown("WEB-DL")
        // as the app starts again (a new process on the same data would) and finds a backup due.
        PulseApp().also { shadowOf(it).callAttach(app.baseContext) }.onCreate()
        compose.waitUntil(10_000) { app.settings.autoBackupPending }
        Thread.sleep(300) // then into its 90 s wait
        tap("WEB-DL")
        until { MainActivity.isPlayerActive }

        clock.idleFor(Duration.ofSeconds(91))
        assertFalse(cloudBackupExists())
        compose.activity.onBackPressedDispatcher.onBackPressed()
        until { !MainActivity.isPlayerActive }
        clock.idleFor(Duration.ofSeconds(31))
        compose.waitUntil(20_000) { app.settings.autoBackupLastState?.startsWith("done") == true }
        assertTrue(cloudBackupExists())
    }
}
