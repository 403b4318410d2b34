package com.zenmelix.app.ui.screens

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.espresso.Espresso
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import com.zenmelix.app.openSearchResult
import com.zenmelix.app.data.MdbListApi
import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.data.simkl.SimklManager
import com.zenmelix.app.data.trakt.TraktApi
import com.zenmelix.app.data.trakt.TraktManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Trakt, Simkl and MDBList where the user meets them (the add-to-list sheet's toggles, the player's scrobbles, the title's ratings),
 * from the app's start; the services are linked/keyed through the app's own managers.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class IntegrationJobsTest {
    init { TestHost.start() }

    // Effects resume on the main thread, as on a device.
    @get:Rule
    val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    private val settings get() = (compose.activity.application as PulseApp).repository.settings

    /** Trakt and Simkl linked by a code exchange: their access tokens. */
    private fun link(): Pair<String, String> = runBlocking {
        val trakt = TraktManager(settings)
        val simkl = SimklManager(settings)
        assertTrue(trakt.loginWithCode("trakt-code", trakt.newPkce().verifier))
        assertTrue(simkl.loginWithCode("simkl-code", simkl.newPkce().verifier) == SimklManager.LoginOutcome.Ok)
        trakt.validAccessToken()!! to simkl.validAccessToken()!!
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(ms: Long = 40_000, cond: suspend () -> Boolean) = compose.waitUntil(ms) { runBlocking { cond() } }

    private fun tap(m: SemanticsMatcher) {
        compose.waitUntil(30_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m).onFirst().performClick()
    }

    /** Home -> search -> the title's page, past the update prompt and the announcement. */
    private fun openTitle(name: String) {
        compose.awaitText("Popular Movies", 60_000)
        listOf("Later", "Got it").forEach { if (shows(it)) tap(hasText(it) and hasClickAction()) }
        tap(hasText("Search") and hasClickAction())
        compose.openSearchResult(name)
        compose.awaitText("Watch Now")
    }

    /** A Simkl status chip shows its choice in bold. */
    private fun bold(label: String) = compose.onAllNodes(hasText(label), true).fetchSemanticsNodes().any { n ->
        val out = mutableListOf<TextLayoutResult>()
        n.config.getOrElseNullable(SemanticsActions.GetTextLayoutResult) { null }?.action?.invoke(out)
        out.firstOrNull()?.layoutInput?.style?.fontWeight == FontWeight.Bold
    }

    private fun added(row: String) = hasText(row) and hasContentDescription("Added")

    @Test
    fun theSheetsTraktSimklAndMdbListTogglesWriteToTheServicesAndReadBack() {
        val (trakt, simkl) = link()
        val mdb = MdbListApi("mdb-good-key")
        settings.mdblistApiKey = "mdb-good-key"
        val list = runBlocking { mdb.createList("Weekend picks"); mdb.lists().last { it.name == "Weekend picks" } }
        val id = "tt9100003"
        openTitle("The Quiet Orbit")
        tap(hasContentDescription("Add to list"))
        compose.awaitText("MDBLIST")
        tap(hasText("Watchlist") and hasClickAction())
        until { TraktApi().getWatchlist(trakt).any { it.imdbId == id } }
        tap(hasText("Plan to Watch") and hasClickAction())
        until { SimklApi().getAllItemsWithStatus(simkl).any { it.imdbId == id && it.status == "plantowatch" } }
        tap(hasText("Weekend picks") and hasClickAction())
        until { mdb.listItems(list.id).any { it.imdbId == id } }

        // Opened again, the sheet reads each service's state back.
        Espresso.pressBack()
        compose.waitUntil(10_000) { !shows("MDBLIST") }
        tap(hasContentDescription("Add to list"))
        compose.waitUntil(20_000) {
            compose.onAllNodes(added("Watchlist")).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(added("Weekend picks")).fetchSemanticsNodes().isNotEmpty() && bold("Plan to Watch")
        }
    }

    /** The ExoPlayer behind the PlayerView on screen. */
    private fun exo(): ExoPlayer? {
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)?.player as? ExoPlayer
    }

    /** Runs the player's clock in small steps, with real time for its loader threads, until [cond]. */
    private fun runUntil(cond: (ExoPlayer) -> Boolean) {
        repeat(400) {
            compose.waitForIdle()
            if (exo()?.let(cond) == true) return
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            compose.mainClock.advanceTimeBy(250)
        }
        throw AssertionError("player: ${exo()?.playbackState} at ${exo()?.currentPosition}")
    }

    @Test
    fun playingAnEpisodeScrobblesStartAndStopToTraktAndSimkl() {
        val (trakt, simkl) = link()
        val id = "tt9100005"
        // Both services' scrobble throttles run on the monotonic clock, which Robolectric moves when told.
        SystemClock.sleep(22_000)
        openTitle("Northline")
        tap(hasText("Watch Now") and hasClickAction())
        compose.awaitText("WEB-DL")
        compose.onAllNodesWithText("WEB-DL", substring = true, useUnmergedTree = true)[0].performClick()
        runUntil { it.isPlaying }
        // Start: Trakt holds the paused-at point, Simkl lists the show as watching.
        until { TraktApi().getPlaybackProgress(trakt).any { it.imdbId == id } && SimklApi().getWatching(simkl).any { it.imdbId == id } }

        // Seek near the end on the seek bar, then leave the player: the stop counts the episode watched.
        if (!shows("Sources")) compose.onNodeWithTag("player-gestures").performClick()
        compose.onNodeWithTag("player-seekbar").performTouchInput { click(percentOffset(0.88f, 0.5f)) }
        runUntil { it.currentPosition >= 76_000 }
        compose.mainClock.advanceTimeBy(1_000)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Each stop waits out its service's throttle window (Trakt 10 s, then Simkl 21 s) in real time.
        until(60_000) {
            TraktApi().getWatchedHistory(trakt).any { it.imdbId == id } && TraktApi().getPlaybackProgress(trakt).none { it.imdbId == id } &&
                SimklApi().getWatching(simkl).any { it.imdbId == id && it.watchedEpisodes == 1 }
        }
    }

    @Test
    fun mdbListRatingsShowOnATitlesPage() {
        settings.mdblistApiKey = "mdb-good-key"
        openTitle("The Quiet Orbit")
        // The stand-in derives them from the title's IMDb 8.1.
        compose.awaitText("Rotten Tomatoes 89%")
        assertTrue(shows("Metacritic 75%"))
    }
}
