package com.zenmelix.app.ui.screens

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import com.zenmelix.app.data.notifications.EpisodeNotifyStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.runners.MethodSorters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Detail and add-to-list jobs, from the app's start with the stand-ins. */
@OptIn(ExperimentalTestApi::class)
// The series test runs last: after its page (trailers, related rows) the next test never got idle.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class DetailJobsTest {
    init {
        TestHost.start()
    }

    // The sheet's writes toast after a suspended call: effects run on the main thread here, as on
    // a device (the default test dispatcher would resume them on the writing thread).
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app get() = compose.activity.application as PulseApp

    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun awaitGone(text: String) = compose.waitUntil(20_000) { !shown(text) }

    /** Home with its rows, past the update offer and the announcement the stand-in makes at every start. */
    private fun home() {
        compose.awaitText("Popular Movies", 40_000)
        for (button in listOf("Later", "Got it")) {
            runCatching { compose.awaitText(button, 10_000) }.onSuccess { tap(hasText(button) and hasClickAction()) }
        }
    }

    /** Swipes the screen's vertical list up until [matcher] shows. */
    private fun scrollTo(matcher: SemanticsMatcher) {
        repeat(10) {
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst()
                .performTouchInput { swipeUp() }
            compose.waitForIdle()
        }
    }

    private fun tap(matcher: SemanticsMatcher) {
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher).onFirst().performClick()
    }

    /** Opens [name] from its home row (the poster of the first row that holds it). */
    private fun openFromHome(name: String) {
        home()
        scrollTo(hasContentDescription(name))
        tap(hasContentDescription(name) and hasClickAction())
    }

    @Test
    fun aMovieShowsItsMetaAndEveryAddonsStreamsAndWatchNowPlaysTheChosenOne() {
        openFromHome("Blue Harbor")
        compose.awaitText("A harbour pilot finds a ship")
        compose.awaitText("★ 7.4")
        // Watch Now offers every stand-in stream addon's sources, with a quality filter.
        tap(hasText("Watch Now"))
        compose.awaitText("Choose a source")
        compose.awaitText("HDHub")
        compose.awaitText("PlavioHD")
        compose.awaitText("4.5 GB")
        tap(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(AnnotatedString("720p"))) and hasClickAction())
        awaitGone("4.5 GB")
        // The chosen source plays.
        tap(hasText("650 MB", substring = true) and hasClickAction())
        awaitGone("Choose a source")
        awaitPlayer("PlavioHD — 720P")
        // The full "All sources" page lists every addon's streams too; a pick plays it.
        tap(hasContentDescription("All sources"))
        compose.awaitText("1.2 GB")
        compose.awaitText("4.5 GB")
        tap(hasText("480p") and hasText("HDHub") and hasClickAction())
        awaitPlayer("HDHub — 480P")
    }

    /** Waits for the player to show [title], then goes back to the detail page. */
    private fun awaitPlayer(title: String) {
        // The player's controls hide after a while; a tap on the video shows them.
        compose.waitUntil(20_000) {
            shown(title) || false.also {
                compose.onAllNodes(isRoot()).onFirst().performTouchInput { click() }
                compose.mainClock.advanceTimeBy(300)
            }
        }
        assertTrue(compose.onAllNodes(hasContentDescription("Picture size", substring = true)).fetchSemanticsNodes().isNotEmpty())
        tap(hasContentDescription("Back") and hasClickAction())
        compose.awaitText("Watch Now")
    }

    @Test
    fun theSeriesShowsSeasonsEpisodesRelatedRowsAndTheBellFollowsIt() {
        openFromHome("Northline")
        compose.awaitText("night trains")
        compose.awaitText("Seasons")
        scrollTo(hasText("Sleeper Car"))
        assertTrue(shown("Departure") && shown("Sleeper Car"))
        tap(hasText("Season 2") and hasClickAction())
        compose.awaitText("New Timetable")
        awaitGone("Sleeper Car")
        tap(hasContentDescription("Notify me of new episodes"))
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Notifications on")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(true, EpisodeNotifyStore(app).explicitChoice("tt9100005"))
        // Related rows from the addon.
        scrollTo(hasText("More Drama"))
        assertTrue(shown("More Drama"))
    }

    @Test
    fun theAddToListSheetAddsAndRemovesTheTitleEverywhereAndShares() {
        openFromHome("Iron Meadow")
        compose.awaitText("Two rival farmhands")
        val id = "tt9100002"
        tap(hasContentDescription("Add to list"))
        compose.awaitText("Plavio Library")
        val repo = app.repository
        val lists = com.zenmelix.app.data.CustomListsRepository(app.database)
        // Each row toggles the title in and (tapped again) out; each write is read back before the next tap.
        fun toggle(label: String, states: List<Boolean> = listOf(true, false), inList: suspend () -> Boolean) {
            for (wanted in states) {
                // Let the sheet settle and take in the stored state before each tap.
                Thread.sleep(300)
                compose.mainClock.advanceTimeBy(1_000)
                // The last match: the sheet's row (the library behind it has a "Watched" tab).
                compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()
                compose.waitUntil(10_000) { runBlocking { inList() } == wanted }
            }
        }
        val watched = suspend { app.database.watchedDao().getAll().any { it.key == "m|$id" } }
        val favorite = suspend { repo.favorites.first().any { it.metaId == id } }
        val watching = suspend { repo.titleStatuses.first().any { it.metaId == id && it.status == "watching" } }
        // Left on here; the sheet reopened from the library shows them and takes them off.
        toggle("Watched", listOf(true), watched)
        toggle("Favorites", listOf(true), favorite)
        toggle("Watching", listOf(true), watching)
        // Last, as a status takes the title out of the watchlist.
        toggle("Plavio Library", listOf(true, false, true)) { repo.watchlist.first().any { it.metaId == id } }
        tap(hasText("New list") and hasClickAction())
        compose.onNode(hasSetTextAction()).performTextInput("Weekend")
        tap(hasText("Add") and hasClickAction())
        compose.waitUntil(10_000) { runBlocking { lists.observeListsContainingMeta("movie", id).first() }.isNotEmpty() }
        toggle("Weekend", listOf(false, true)) { lists.observeListsContainingMeta("movie", id).first().isNotEmpty() }
        tap(hasText("Share") and hasClickAction())
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(id))
        // The library's watchlist, its Plavio "Watched" tab and the new list show the title the sheet left in them.
        Espresso.pressBack()
        tap(hasContentDescription("Back") and hasClickAction())
        tap(hasText("Library") and hasClickAction())
        compose.awaitText("My Watchlist")
        assertTrue(shown("Iron Meadow"))
        fun watchedTab() = compose.onAllNodes(hasText("Watched")).fetchSemanticsNodes().isNotEmpty()
        compose.waitUntil(20_000) { watchedTab() }
        // The sheet opened from the watchlist's poster shows the mark, the favourite and the status (its chip bold).
        compose.onAllNodes(hasContentDescription("Iron Meadow") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
            .onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.awaitText("Plavio Library")
        fun added(label: String) = compose.onAllNodes(hasText(label) and hasContentDescription("Added")).fetchSemanticsNodes().isNotEmpty()
        fun chosen(label: String) = compose.onNode(hasText(label), true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult]
            .let { get -> mutableListOf<TextLayoutResult>().also { get.action!!(it) }.single().layoutInput.style.fontWeight == FontWeight.Bold }
        assertTrue(added("Watched") && added("Favorites") && chosen("Watching"))
        toggle("Watched", listOf(false), watched)
        toggle("Favorites", listOf(false), favorite)
        toggle("Watching", listOf(false), watching)
        toggle("Plavio Library", listOf(false)) { repo.watchlist.first().any { it.metaId == id } }
        assertTrue(!added("Watched") && !added("Favorites") && !chosen("Watching"))
        // Taken off: the watchlist row goes at once, the "Watched" tab on a refresh.
        Espresso.pressBack()
        awaitGone("My Watchlist")
        tap(hasContentDescription("Refresh"))
        compose.waitUntil(20_000) { !watchedTab() }
        tap(hasText("Weekend") and hasClickAction())
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("List options")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(shown("Iron Meadow"))
    }
}
