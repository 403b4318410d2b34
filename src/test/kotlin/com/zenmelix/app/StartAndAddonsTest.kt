/*
 * Drives the real MainActivity through a Compose test rule under Robolectric, reading and changing
 * the app's repository directly. One test hands each route to the notification hand-off and waits
 * for a text that only that screen shows. The other two walk the addons screen: a refused and an
 * accepted URL install, star, enable toggle, reorder and refresh; then selection sharing, removal
 * and reinstall from the shared bundle text.
 */
package com.zenmelix.app

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.notifications.NotificationNav
import com.zenmelix.app.ui.nav.Routes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * From MainActivity's start: every route of Routes opens its screen, and the addons screen.
 * No screen-size qualifier: with one, a dialog holding a text field never gets idle (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
class StartAndAddonsTest {
    /**
     * Runs in the constructor, before the rule below is created, so TestHost is started before the
     * activity launches. JUnit builds a new instance for each test, so this runs again every time.
     */
    init {
        TestHost.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read fresh on each use; the cast holds only while the application is a PulseApp.
     */
    private val repo get() = (compose.activity.application as PulseApp).repository
    /**
     * Ids in sortOrder, the order the reorder check below relies on.
     */
    private fun ids() = repo.addons.value.sortedBy { it.sortOrder }.map { it.id }
    private fun addon(id: String) = repo.addons.value.first { it.id == id }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * onNode needs exactly one node with a scroll-to-index action, so every screen this is used on
     * must have exactly one such list.
     */
    private fun scrollTo(m: SemanticsMatcher) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(m)
    private fun clickFirst(description: String) {
        // Scrolling first brings a matching row into composition; index 0 then picks the top one
        // among rows sharing the description.
        scrollTo(hasContentDescription(description))
        compose.onAllNodesWithContentDescription(description)[0].performClick()
    }

    /** Home past the splash, the update prompt put off, then Settings → Addons & Integrations → Addons. */
    private fun openAddons() {
        compose.awaitText("Popular Movies", 30_000)
        // The update prompt is waited for and put off with Later before Settings can be clicked.
        compose.awaitText("Later")
        click("Later")
        click("Settings")
        click("Addons & Integrations")
        click("Addons")
        compose.awaitText("Browse to Install")
    }

    @Test
    fun everyRouteOpensItsScreen() {
        compose.awaitText("Popular Movies", 30_000)
        // A list is created first so that its id can build the list-detail route below.
        val listId = runBlocking { CustomListsRepository((compose.activity.application as PulseApp).database).createList("Weekend picks") }
        val play = PlaybackRequest("https://media.zenmelix.example/v/Blue.Harbor.mp4", "Blue Harbor", null, "tt9100001", isMovie = true)
        listOf(
            "search" to "Series · 2022", "watchlist" to "Nothing saved yet", "settings" to "Addons & Integrations",
            "live" to "M3U playlists", "addons" to "Browse to Install", "profiles" to "Add profile",
            "account" to "Sign in to Plavio", "library" to "Connect Trakt or Simkl", "lists" to "New list",
            "downloads" to "No downloads yet", "playback_settings" to "Preferred player",
            "subtitle_settings" to "Subtitles by default", "notifications_settings" to "Allow notifications",
            "appearance_settings" to "Pure black mono", "streams_settings" to "Badge style",
            "integrations" to "Connect debrid, tracking", "feedback" to "Found a bug or have an idea", "about" to "Offline IPTV player",
            "licenses" to "kotlinx.coroutines", Routes.BACKUP to "Encrypted portability",
            "tv_addon_setup" to "Add addons from your phone",
            Routes.catalog("community.plaviometa", "movie", "pmeta.popular") to "Popular Movies",
            Routes.detail("community.plaviometa", "movie", "tt9100001") to "2021 · 112 min",
            Routes.actor(201, "Ada Stone") to "2 movies · 1 series", Routes.listDetail(listId) to "This list is empty",
            "player" to "Sleep", "trailer_player" to "Trailer", "home" to "Popular Movies", "onboarding" to "Welcome to Plavio",
        ).forEach { (route, text) ->
            // The player routes play what the caller staged, as playRequest does.
            if (route.contains("player")) repo.pendingPlayback = play
            // The route hand-off MainActivity's notification extra uses: PulseNav navigates to it.
            NotificationNav.pendingRoute.value = route
            // A route counts as taken once the hand-off is cleared back to null; each route gets
            // 10s.
            compose.waitUntil(10_000) { NotificationNav.pendingRoute.value == null }
            // The failure is rethrown with the route and the expected text, so the failing route
            // is named.
            runCatching { compose.awaitText(text) }.onFailure { throw AssertionError("$route shows no '$text'", it) }
        }
    }

    @Test
    fun addonsInstallFromUrlStarToggleReorderRefresh() {
        openAddons()
        // A malformed URL is refused with the code's reason and installs nothing.
        compose.onNodeWithText("Manifest URL").performTextInput("not a link")
        click("Install Addon")
        compose.awaitText("That isn't an addon link")
        // The refused URL leaves the count at the three addons present at start.
        assertEquals(3, ids().size)
        compose.onNodeWithText("Manifest URL").performTextReplacement("https://addon.example/manifest.json")
        click("Install Addon")
        // The install adds one id, taking the count to 4.
        compose.waitUntil(10_000) { "org.example.standin" in ids() }
        compose.awaitText("4 installed")
        // first is the top addon before any change; the star and both toggles act on its row as
        // the top row.
        val first = ids()[0]
        clickFirst("Star")
        compose.waitUntil(5_000) { addon(first).starred }
        // The first toggleable node is taken as that addon's enable switch: one click disables it,
        // and the next enables it again.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitUntil(5_000) { !addon(first).enabled }
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitUntil(5_000) { addon(first).enabled }
        clickFirst("Move down")
        // Moving down shifts first from index 0 to index 1.
        compose.waitUntil(5_000) { ids()[1] == first }
        clickFirst("Refresh")
        // After the move, ids()[0] is the former second addon, whose name must lead the up-to-date
        // message.
        compose.awaitText("${addon(ids()[0]).name} is already up to date (v")
    }

    @Test
    fun addonsShareRemoveAndImportBundle() {
        openAddons()
        // Kept as an object so its id and name stay usable after it is removed.
        val first = addon(ids()[0])
        compose.onNodeWithContentDescription("Select").performClick()
        scrollTo(hasText(first.name))
        click(first.name)
        scrollTo(hasText("Share 1 addon"))
        click("Share 1 addon")
        // Sharing starts a chooser, and the addon text sits in the EXTRA_TEXT of the wrapped
        // intent.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("plavio-addons://"))
        scrollTo(hasContentDescription("Cancel selection"))
        compose.onNodeWithContentDescription("Cancel selection").performClick()
        clickFirst("Remove")
        // This second Remove is the confirmation, following the row's own Remove button.
        click("Remove")
        compose.waitUntil(5_000) { first.id !in ids() }
        // The header's add button opens the bundle import; the shared text goes in as received.
        scrollTo(hasContentDescription("Add addon"))
        compose.onNodeWithContentDescription("Add addon").performClick()
        // The shared text goes in unchanged, and installing it must bring the removed addon back.
        compose.onNodeWithText("Bundle code").performTextInput(text)
        click("Install all")
        compose.awaitText("Installed 1 addon")
        assertTrue(first.id in ids())
    }
}
