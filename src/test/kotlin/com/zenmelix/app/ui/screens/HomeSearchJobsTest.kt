/*
 * Drives the whole app under Robolectric through home, catalogs, search, voice search and the
 * actor screen, and in a second class through Continue Watching. The top-level ComposeTestRule
 * helpers are shared by both classes. Each test starts with home() to get past the startup
 * dialogs. It then acts on nodes found by semantics matchers and waits for visible text rather
 * than sleeping for fixed times. Titles, counts and addon names asserted here are those served
 * once TestHost.start() has run.
 */
package com.zenmelix.app.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.test.espresso.Espresso
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import com.zenmelix.app.openSearchResult
import com.zenmelix.app.searching
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Matches text as a substring in the unmerged tree, so text inside a merged clickable card still
 * counts, and a short query such as "or" matches every title that contains it.
 */
private fun ComposeTestRule.shown(text: String) =
    onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/**
 * Polls for up to 20 s until no node contains the text; waitUntil throws a timeout error if it is
 * still there.
 */
private fun ComposeTestRule.awaitGone(text: String) = waitUntil(20_000) { !shown(text) }

/** Home with its rows, past the update offer and the announcement the stand-in makes at every start. */
private fun ComposeTestRule.home() {
    // Home counts as loaded once the "Popular Movies" row shows; the 40 s allows for the first
    // catalog fetch.
    awaitText("Popular Movies", 40_000)
    for (button in listOf("Later", "Got it")) {
        // Each dialog is optional: if its button doesn't appear within 10 s, runCatching swallows
        // the timeout and no tap is made. An absent dialog therefore costs up to 10 s per test.
        runCatching { awaitText(button, 10_000) }.onSuccess { tap(hasText(button) and hasClickAction()) }
    }
}

/** Scrolls the screen's vertical list to [matcher]. */
private fun ComposeTestRule.scrollTo(matcher: SemanticsMatcher) = onAllNodes(
    SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange),
).onFirst().performScrollToNode(matcher)

/**
 * When several nodes match, the first in tree order is clicked, so matchers must be narrow enough
 * for that node to be the intended one.
 */
private fun ComposeTestRule.tap(matcher: SemanticsMatcher) {
    // Waiting first lets a tap follow a navigation or fetch that hasn't finished composing yet.
    waitUntil(20_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(matcher).onFirst().performClick()
}

/** Taps the search refinement chip [label], scrolled to in its row. */
private fun ComposeTestRule.chip(label: String) {
    // The refinement row is told apart from the other horizontal rows by being a sibling of the
    // text field.
    val row = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange) and hasAnySibling(hasSetTextAction())
    // Once the search is done (the field's spinner gone).
    waitUntil(20_000) { onAllNodes(row).fetchSemanticsNodes().isNotEmpty() && !searching() }
    // onNode needs exactly one match, so a second horizontal row beside the field would fail here.
    onNode(row).performScrollToNode(hasText(label))
    tap(hasText(label) and hasClickAction())
}

/** Home, catalog, search and actor jobs, from the app's start with the stand-ins. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeSearchJobsTest {
    /**
     * Runs in the constructor before the compose rule below is created, so the host is set up
     * before MainActivity launches.
     */
    init {
        TestHost.start()
    }

    /**
     * Uses the rule's default dispatcher, unlike HomeContinueWatchingJobTest, whose resume path
     * needs effects on the main thread.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the activity on each access, so it is usable only once the rule has launched
     * it.
     */
    private val app get() = compose.activity.application as PulseApp

    @Test
    fun homeShowsTheAddonsRowsAndTheHeroWhoseDetailsOpensItsTitle() {
        compose.home()
        assertTrue(compose.shown("Popular Movies") && compose.shown("Plavio Meta"))
        // The hero's Details, laid out beside Play, opens the title on show, on its first page and on the next.
        val details = compose.onAllNodes(hasContentDescription("Details") and hasClickAction()).onFirst()
        // The interaction finds its node again on each use, so after the swipe below the same
        // value reaches the Details button of the hero's new page.
        details.assertIsDisplayed().performClick()
        compose.awaitText("The last crew member")
        Espresso.pressBack()
        compose.awaitText("Popular Movies")
        // The first horizontally scrollable node is taken as the hero pager. One left swipe moves
        // it to the next title, whose Details opens the page reached at "night trains".
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).onFirst().performTouchInput { swipeLeft() }
        details.assertIsDisplayed().performClick()
        compose.awaitText("night trains")
        Espresso.pressBack()
        // These scrolls only prove that both rows exist; performScrollToNode fails if no match is
        // reached.
        compose.scrollTo(hasText("Top Rated Movies"))
        compose.scrollTo(hasText("Popular Series"))
    }

    @Test
    fun longPressOnHomeOpensTheCatalogPickerAndAHiddenCatalogLeavesHome() {
        compose.home()
        compose.scrollTo(hasText("Top Rated Movies"))
        // The long click is sent as a semantics action on the Home tab, which opens the catalog
        // picker instead of home.
        compose.onNode(hasText("Home") and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
        compose.awaitText("Home catalogs")
        // Requiring both texts picks the picker's entry, which shows the catalog with its type,
        // not the home row header of the same name.
        compose.tap(hasText("Top Rated Movies") and hasText("Movie"))
        Espresso.pressBack()
        compose.awaitGone("Home catalogs")
        // Home fetches its rows again, without the hidden one.
        compose.awaitText("Popular Movies")
        // A hidden row can't be scrolled to, so plain swipes bring the lower rows into view before
        // checking that the hidden one is gone.
        repeat(3) {
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst().performTouchInput { swipeUp() }
        }
        compose.awaitText("Popular Series")
        // As shown() matches substrings, this holds only if no node anywhere contains the
        // catalog's name.
        assertTrue(!compose.shown("Top Rated Movies"))
    }

    @Test
    fun aRowHeaderOpensItsCatalogInFullAndATitleOpensFromIt() {
        compose.home()
        compose.scrollTo(hasText("Top Rated Movies"))
        // The row header itself is clickable and opens the catalog screen, headed by its addon's
        // name.
        compose.tap(hasText("Top Rated Movies") and hasClickAction())
        compose.awaitText("Plavio Meta")
        // The whole catalog, best rated first; a tap opens the title under the catalog's addon.
        compose.awaitText("The Quiet Orbit")
        compose.awaitText("Paper Lanterns")
        compose.tap(hasContentDescription("Iron Meadow") and hasClickAction())
        compose.awaitText("Two rival farmhands")
    }

    @Test
    fun searchFindsTitlesAndPeopleFiltersByGenreKeepsHistoryAndOpensATitle() {
        compose.home()
        compose.tap(hasText("Search") and hasClickAction())
        // The search field is the only node with a set-text action, so this matcher stands for it
        // throughout the test.
        val field = hasSetTextAction()
        compose.waitUntil(20_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performTextInput("or")
        compose.awaitText("Blue Harbor")
        compose.awaitText("The Quiet Orbit")
        // A genre chip narrows the titles.
        compose.tap(hasText("Mystery") and hasClickAction())
        compose.awaitGone("The Quiet Orbit")
        assertTrue(compose.shown("Blue Harbor"))
        // Submitting the query before clearing it is followed later by "or" appearing as a
        // clickable history entry.
        compose.onNode(field).performImeAction()
        // People by part of the name.
        compose.onNode(field).performTextClearance()
        compose.onNode(field).performTextInput("Stone")
        compose.awaitText("Ada Stone")
        // An empty query shows the history and the idle list.
        compose.onNode(field).performTextClearance()
        // hasText is an exact match here, so only a node whose whole text is "or" passes, and the
        // titles that contain it don't.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("or") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.awaitText("Paper Lanterns")
        compose.openSearchResult("The Quiet Orbit", "Orbit")
        compose.awaitText("The last crew member")
        // With a TMDB key the titles come from TMDB, whose match (unlike the home rows') reads past
        // punctuation; its hit opens from its TMDB id.
        app.settings.tmdbApiKey = "tmdb-good-key"
        Espresso.pressBack()
        compose.onNode(field).performTextClearance()
        compose.openSearchResult("The Quiet Orbit", "quiet-orbit")
        compose.awaitText("The last crew member")
    }

    @Test
    fun voiceSearchPutsTheRecognisersWordsInTheFieldAndFindsTheirTitles() {
        // The device has a speech recogniser, and the app may record.
        val speech = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        shadowOf(app.packageManager).addResolveInfoForIntent(speech, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.speech"; name = "Recognizer" }
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.home()
        compose.tap(hasText("Search") and hasClickAction())
        compose.tap(hasContentDescription("Voice search") and hasClickAction())
        // The started intent is captured so that the same intent can be answered below.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        // The recogniser answers the activity as the system does.
        compose.runOnUiThread {
            // receiveResult delivers to the activity and must run on the UI thread. The
            // recogniser's result list holds one phrase, which is the text expected in the field.
            shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("harbor")))
        }
        // The field shows the recognised words, and the search then runs on them as if they had
        // been typed.
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction() and hasText("harbor")).fetchSemanticsNodes().isNotEmpty() }
        compose.awaitText("Blue Harbor")
        compose.awaitGone("The Quiet Orbit")
    }

    @Test
    fun searchResultsNarrowByYearAndRatingAndTheResetBringsThemBack() {
        compose.home()
        compose.tap(hasText("Search") and hasClickAction())
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // A one-letter query matches broadly, so every title used below is in the starting
        // results.
        compose.onNode(hasSetTextAction()).performTextInput("e")
        compose.awaitText("Iron Meadow")
        // chip() waits until the field's search has finished before tapping, so each refinement
        // narrows a finished result list.
        compose.chip("2020+")
        compose.awaitGone("Iron Meadow")
        assertTrue(compose.shown("Blue Harbor") && compose.shown("Northline"))
        compose.chip("8+")
        compose.awaitGone("Blue Harbor")
        assertTrue(compose.shown("The Quiet Orbit") && compose.shown("Northline"))
        // "All" clears the refinement, and the titles it removed come back without a new query.
        compose.chip("All")
        compose.awaitText("Iron Meadow")
        assertTrue(compose.shown("Blue Harbor"))
        // A refinement ends with its query: the emptied field shows the idle list again.
        compose.chip("8+")
        // Applying 8+ first removes "Paper Lanterns", so its return after the clear comes from the
        // idle list, not from the refined results.
        compose.awaitGone("Paper Lanterns")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.awaitText("Paper Lanterns")
    }

    @Test
    fun theActorScreenFromADetailsCastShowsTheirTitlesAndOpensOne() {
        compose.home()
        compose.tap(hasText("Search") and hasClickAction())
        compose.openSearchResult("Blue Harbor", "Harbor")
        compose.awaitText("A harbour pilot")
        compose.tap(hasText("Ada Stone") and hasClickAction())
        // The summary line counts the actor's credits by type, and the titles listed beneath it
        // can each be opened.
        compose.awaitText("2 movies · 1 series")
        compose.awaitText("Northline")
        compose.tap(hasContentDescription("The Quiet Orbit") and hasClickAction())
        compose.awaitText("The last crew member")
    }
}

/**
 * Home's Continue Watching. Resuming navigates after a suspended read; the effects run on the main
 * thread here, as on a device (the default test dispatcher would resume on the reading thread).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeContinueWatchingJobTest {
    /**
     * Runs before the rule is created, as in HomeSearchJobsTest.
     */
    init {
        TestHost.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app get() = compose.activity.application as PulseApp

    @Test
    fun continueWatchingShowsATitlePlayedBeforeResumesItAndRemovesIt() {
        compose.home()
        // A title played before (the player's own save) shows in Continue Watching.
        runBlocking {
            // Writes a playback record through the repository directly, so Continue Watching reads
            // it from storage without any playback in this test.
            app.repository.savePlayback(
                "Blue Harbor", null, "tt9100001", "https://media.zenmelix.example/v/tt9100001-720p.mp4",
                60_000, 240_000, "tt9100001", 0, 0, null, null, "tt9100001", "community.plaviohd",
                "PlavioHD", "Blue Harbor 720p", "720p", null, null,
            )
        }
        compose.awaitText("Continue Watching")
        // The card is matched as the clickable node that has a Remove child. The tap lands on the
        // card, which resumes, not on the Remove icon.
        compose.tap(hasClickAction() and hasAnyChild(hasContentDescription("Remove")))
        // Resume plays the saved stream in the player.
        compose.awaitText("PlavioHD")
        // The player's picture-size control is the sign that playback screen is up.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Picture size", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.tap(hasContentDescription("Back") and hasClickAction())
        compose.awaitText("Continue Watching")
        // Remove opens a confirmation first, so nothing is deleted until the dialog's button below
        // is tapped.
        compose.tap(hasContentDescription("Remove") and hasClickAction())
        compose.awaitText("Remove from Continue Watching?")
        // The dialog's button is matched by its text, while the card's icon has only a content
        // description, so the two are not confused.
        compose.tap(hasText("Remove") and hasClickAction())
        compose.awaitGone("Continue Watching")
        // Checks the stored list too, not just the screen, so the removal is known to have reached
        // storage.
        assertTrue(runBlocking { app.repository.continueWatching.first() }.isEmpty())
    }
}
