package com.zenmelix.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app as a user opens it: PulseApp and MainActivity under Robolectric with the stand-in server.
 * The start command in the README runs this class: it lets the first screens settle, saves a
 * screenshot to target/screenshots/start.png and prints the text on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    init {
        TestHost.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun splashHandsOverToOnboardingOrHome() {
        // Past the splash: onboarding on a fresh install without addons, else home with its rows.
        compose.waitUntil(30_000) { shows("Install PlavioMeta") || shows("Skip") || shows("Home") }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The root draws a GraphicsLayer, which only a hardware canvas takes: copy the window.
        var copied = -1
        PixelCopy.request(compose.activity.window, bitmap, { copied = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, copied)
        val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        println("Screenshot: ${out.absolutePath}")
        assertTrue(out.length() > 0)
    }
}
