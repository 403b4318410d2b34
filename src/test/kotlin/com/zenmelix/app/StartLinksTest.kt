/*
 * Drives MainActivity under Robolectric through each way it can start: a plain launch, a VIEW
 * intent carrying an addon, addon-bundle or title link, and an intent carrying EXTRA_OPEN_ROUTE.
 * Each test launches an ActivityScenario, waits for visible text with awaitText, taps with click,
 * and checks the outcome through the repository's installed addon ids. Within a test, each
 * scenario is closed before the next launch, so the empty compose rule only searches one
 * activity's screens at a time.
 */
package com.zenmelix.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.data.AddonShare
import com.zenmelix.app.data.SharedAddon
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MainActivity launched as the launcher, a link or a notification launches it.
 * Each launch is a new activity, so the rule only finds the screens (createEmptyComposeRule).
 */
@RunWith(RobolectricTestRunner::class)
class StartLinksTest {
    /**
     * Runs at construction, before the rule applies and before any launch, so TestHost is set up
     * before MainActivity first starts.
     */
    init {
        TestHost.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<PulseApp>()
    /**
     * A snapshot of the installed addon ids, read from the repository's current value; empty once
     * every addon is removed.
     */
    private fun ids() = app.repository.addons.value.map { it.id }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java)
    /**
     * Depth-first walk of the view tree: true if this view or any descendant is an instance of c,
     * so a PlayerView nested anywhere under the decor view is found.
     */
    private fun View.has(c: Class<*>): Boolean = c.isInstance(this) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).has(c) })

    @Test
    fun freshInstallGoesHomeAndOnboardingInstallsTheStarter() {
        var scenario = launch()
        // The splash plays its clip first.
        scenario.onActivity { assertTrue(it.window.decorView.has(PlayerView::class.java)) }
        // Startup installs the preinstalled addons, so a fresh install lands on home with their rows.
        compose.awaitText("Popular Movies", 30_000)
        scenario.close()
        // Onboarding is where the splash sends a user without addons (SplashRoute): remove them all.
        compose.waitUntil(20_000) { app.settings.isPreinstallDone("community.hdhub") }
        runBlocking { ids().forEach { app.repository.removeAddon(it) } }
        // Removal is observed through the repository's value, so the test polls until the list is
        // empty before relaunching.
        compose.waitUntil(5_000) { ids().isEmpty() }
        scenario = launch()
        compose.awaitText("Welcome to Plavio", 30_000)
        click("Next")
        click("Install PlavioMeta")
        compose.awaitText("installed ✓")
        click("Next")
        click("Start watching")
        compose.awaitText("Popular Movies", 30_000)
        // Only the starter picked in onboarding is installed, so the list is exactly that one id.
        assertEquals(listOf("community.plaviometa"), ids())
        scenario.close()
    }

    @Test
    fun addonLinksOpenTheAddonsScreenToInstall() {
        var scenario = launch(view("stremio://addon.example/manifest.json"))
        compose.awaitText("https://addon.example/manifest.json", 30_000)
        click("Add")
        compose.waitUntil(10_000) { "org.example.standin" in ids() }
        scenario.close()
        val bundle = AddonShare.encode(listOf(SharedAddon("Plavio Subs", "https://subs.sidecar.example/manifest.json")))
        scenario = launch(view(bundle))
        compose.awaitText("Import addon bundle", 30_000)
        click("Install all")
        compose.awaitText("Installed 1 addon")
        assertTrue("org.zenmelix.subs" in ids())
        scenario.close()
    }

    @Test
    fun titleLinkAndNotificationRouteOpenTheirScreens() {
        var scenario = launch(view("plavio://title/movie/tt9100001"))
        compose.awaitText("A harbour pilot finds a ship", 30_000)
        scenario.close()
        scenario = launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_ROUTE, "downloads"))
        compose.awaitText("No downloads yet", 30_000)
        scenario.close()
    }
}
