/*
 * UI tests that start MainActivity under Robolectric and walk the app as a user does, covering
 * Live TV, the library, the watchlist and custom lists. Each test seeds state before `home()`,
 * through `app.repository`, `app.settings`, `lists` or `app.database`. Then it taps and waits by
 * visible text or content description, and checks both the screen and what was stored. The helpers
 * fail on no match or on a timeout, so most steps wait for a text (`awaitText`, `waitUntil`)
 * before the next tap. JUnit builds a new instance per test, so `lists` and the rule are never
 * shared between tests.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.input.key.Key
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.TrackingWrites
import com.zenmelix.app.data.trakt.TraktManager
import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.db.DownloadItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Live TV, library, watchlist and lists, each reached from the app's start as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1200dp-xhdpi")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class LibraryJobsTest {
    /**
     * Initializers run in declaration order, so `TestHost.start()` runs before the `compose` rule
     * below is built.
     */
    init { TestHost.start() }

    // Effects resume on the main thread as on a device (the rule's default dispatcher is unconfined:
    // after withContext(IO) a screen's coroutine would go on on the IO thread and navigate from there).
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * A getter, so every use reads the application context again and casts it to PulseApp.
     */
    private val app get() = ApplicationProvider.getApplicationContext<PulseApp>()
    /**
     * Built on first use over the app's database; tests that never touch lists never create it.
     */
    private val lists by lazy { CustomListsRepository(app.database) }

    /**
     * Matches by text or by content description, so one helper reaches both labelled text buttons
     * and icon buttons.
     */
    private fun any(text: String) = hasText(text) or hasContentDescription(text)
    /**
     * Taps the first match in tree order without waiting; it throws if nothing matches, so callers
     * await the screen first.
     */
    private fun tap(text: String) = compose.onAllNodes(any(text)).onFirst().performClick()
    /**
     * Searches the unmerged tree and waits up to 10 s until no node carries the text; `waitUntil`
     * throws on timeout.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(any(text), true).fetchSemanticsNodes().isEmpty() }
    /**
     * Requires a vertical scroll range, so horizontal rows, which also offer scroll-to-node, are
     * not picked.
     */
    private val vertical = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    /**
     * Scrolls the first vertical scroller on screen; it fails if `m` is not inside that scroller.
     */
    private fun scrollTo(m: SemanticsMatcher) = compose.onAllNodes(vertical).onFirst().performScrollToNode(m)
    /** Types into the last text field on screen (a dialog's); SetText without focusing (a focused field in a dialog stalls Robolectric). */
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onLast().performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    /** The one poster on screen (the title under it is not what takes the tap). */
    private fun poster() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and !hasSetTextAction()).performClick()
    /**
     * "Blue Harbor" on home marks the first load as done; 60 s covers the app's cold start.
     */
    private fun home() = compose.awaitText("Blue Harbor", 60_000)

    @Test
    fun liveTvShowsAddonAndPlaylistChannelsPinsAndRecents() {
        // The addon is installed before home loads, so its channels are there on the first Live TV
        // visit; the result is not checked.
        runBlocking { app.repository.addAddonFromUrl("https://addon.example/manifest.json") }
        home()
        tap("Live TV")
        compose.awaitText("StandIn Sports")
        val playlist = "https://iptv.zenmelix.example/playlist.m3u"
        // Brings the playlist URL field into view before it is edited.
        scrollTo(hasSetTextAction())
        // A blank or non-http address is refused with the repository's message; nothing is saved.
        for (bad in listOf("", "ftp://iptv.zenmelix.example/playlist.m3u")) {
            // `performTextReplacement` clears the field first, so the bad values are tried one
            // after another.
            compose.onNode(hasSetTextAction()).performTextReplacement(bad)
            tap("Import")
            compose.awaitText("Paste a full http(s) playlist URL")
        }
        // Neither refused address reached settings.
        assertTrue(app.settings.m3uPlaylists.isEmpty())
        compose.onNode(hasSetTextAction()).performTextReplacement(playlist)
        tap("Import")
        compose.awaitText("Meadow Sports")
        // Exactly one playlist is stored: the accepted URL.
        assertEquals(listOf(playlist), app.settings.m3uPlaylists)
        // Long-press pins; the pinned row shows the channel.
        scrollTo(hasContentDescription("Meadow Sports"))
        // Only the first match is long-pressed; the same channel can appear in more than one row.
        compose.onAllNodes(hasContentDescription("Meadow Sports")).onFirst().performTouchInput { longClick() }
        compose.awaitText("Pinned channels")
        // The pin is keyed by "m3u|" plus the channel's stream URL, the form `channelKey` builds
        // for M3U rows.
        assertTrue(app.settings.liveFavorites.contains("m3u|https://media.zenmelix.example/live/meadow-sports.mp4"))
        // A tap plays the channel; back on Live TV it is the recently watched one.
        compose.onAllNodes(hasContentDescription("Meadow Sports")).onLast().performClick()
        // A recent is recorded once the channel starts; up to 20 s is allowed.
        compose.waitUntil(20_000) { app.settings.liveRecent.isNotEmpty() }
        compose.waitForIdle()
        // If the player still covers the screen, back is pressed on the UI thread, where the
        // dispatcher must be called.
        if (compose.onAllNodes(hasText("Live TV")).fetchSemanticsNodes().isEmpty()) {
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        }
        compose.awaitText("Live TV")
        // Live TV reloads its rows so the "Recently watched" row appears.
        tap("Refresh")
        compose.awaitText("Recently watched")
        compose.waitForIdle()
        // Scrolls the lazy list to the item keyed "playlists", which holds the remove buttons.
        compose.onAllNodes(vertical).onFirst().performScrollToKey("playlists")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Remove playlist")).fetchSemanticsNodes().isNotEmpty() }
        tap("Remove playlist")
        gone("Meadow Sports")
        // Removing the playlist empties the saved playlists and also drops the pins and recents
        // for its channels.
        assertEquals(emptyList<String>(), app.settings.m3uPlaylists)
        assertTrue(app.settings.liveFavorites.isEmpty() && app.settings.liveRecent.isEmpty())
    }

    @Test
    fun libraryShowsComingUpWatchlistListsAndDownloads() {
        // Seeded before `home()` so the library reads it on its first load.
        runBlocking {
            app.repository.toggleWatchlist("community.plaviometa", "series", "tt9100005", "Northline", null)
            val id = lists.createList("Weekend picks")
            lists.addToList(id, "community.plaviometa", "movie", "tt9100002", "Iron Meadow", null)
            // Only the status, the title and a path under `filesDir` are set; COMPLETED is the
            // status the grouping keeps.
            app.database.downloadDao().upsert(DownloadItem("d1", "https://media.zenmelix.example/v/blue.mp4", "Blue Harbor",
                "blue.mp4", app.filesDir.resolve("blue.mp4").path, status = "COMPLETED", createdAt = 1L))
        }
        home()
        tap("Library")
        compose.awaitText("My Watchlist")
        // The followed series' next episode, from the stand-in's meta.
        compose.awaitText("Last Stop")
        compose.awaitText("Weekend picks")
        // Downloads sits below the visible part of the library, so it is scrolled into view before
        // the wait.
        scrollTo(hasText("Downloads"))
        compose.awaitText("Downloads")
        tap("Weekend picks")
        compose.awaitText("Iron Meadow")
    }

    @Test
    fun watchlistShowsASavedTitleAndOpensIt() {
        // The title is not saved yet, so the toggle adds it.
        runBlocking { app.repository.toggleWatchlist("community.plaviometa", "movie", "tt9100003", "The Quiet Orbit", null) }
        home()
        tap("Watchlist")
        compose.awaitText("1 saved")
        // The title page is confirmed by a phrase from its description; up to 30 s is allowed.
        poster()
        compose.awaitText("answer a signal from Earth", 30_000)
        // Back on the watchlist: removed from select mode, Undo brings it back; its own remove button takes it off.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText("1 saved")
        tap("Select mode")
        // In select mode a tap on the poster selects it, so the button's label counts the one
        // selection.
        poster()
        tap("Remove 1")
        compose.awaitText("Nothing saved yet")
        tap("Undo")
        compose.awaitText("1 saved")
        tap("Remove The Quiet Orbit from watchlist")
        compose.awaitText("Nothing saved yet")
        // Lets the removal reach storage before the repository's first emission is read.
        compose.waitForIdle()
        assertTrue(runBlocking { app.repository.watchlist.first() }.isEmpty())
    }

    @Test
    fun zappingInTheLivePlayerMovesToTheNextChannel() {
        // The playlist is set straight in settings; no import step runs.
        app.settings.m3uPlaylists = listOf("https://iptv.zenmelix.example/playlist.m3u")
        home()
        tap("Live TV")
        compose.awaitText("Harbour One")
        // The last node with the channel's description is tapped.
        compose.onAllNodes(hasContentDescription("Harbour One")).onLast().performClick()
        // `playing()` yields "null" while no player is shown, so the wait goes on until the stream
        // URL holds the channel name.
        compose.waitUntil(20_000) { playing().contains("harbour-one") }
        // The remote's channel-up key plays the next channel of the list.
        compose.onNode(hasTestTag("player-screen")).performKeyInput { pressKey(Key.ChannelUp) }
        compose.waitUntil(20_000) { playing().contains("meadow-sports") }
        compose.awaitText("Meadow Sports")
    }

    /** The stream URL of the player on screen. */
    private fun playing(): String {
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // A null URI gives the text "null" through Kotlin's nullable `toString()`, not an
        // exception.
        return find(compose.activity.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri.toString()
    }

    @Test
    fun libraryShowsTraktUpNextWatchlistAndHistoryOnceLinked() {
        runBlocking {
            val trakt = TraktManager(app.repository.settings)
            // The code is exchanged with a fresh PKCE verifier; a false result fails the test
            // before any UI runs.
            assertTrue(trakt.loginWithCode("code-from-the-page", trakt.newPkce().verifier))
            val writes = TrackingWrites(app.repository.settings)
            assertTrue(writes.traktToggleWatchlist("movie", "tt9100002", "Iron Meadow", add = true).ok)
            // `1 to 1` is season 1, episode 1; every per-item write must report ok.
            assertTrue(writes.markWatched("series", "tt9100005", "Northline", 2021, listOf(1 to 1), watched = true).all { it.ok })
        }
        home()
        tap("Library")
        // Up Next: the episode after the one watched on Trakt.
        compose.awaitText("S1 · E2 — Sleeper Car")
        compose.awaitText("You watched S1 · E1 · on Trakt")
        // The Trakt tab: its watchlist first, then its history (Northline's third poster, after Up Next and Coming up).
        scrollTo(hasText("History"))
        compose.awaitText("Iron Meadow")
        tap("History")
        gone("Iron Meadow")
        // Three Northline posters show at once: Up Next, Coming up and the History tab.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Northline")).fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun listsCreateRenameRemoveWithUndoAndDelete() {
        home()
        tap("Lists")
        compose.awaitText("No lists yet")
        tap("New list")
        // `type` fills the dialog's field, the last text field on screen.
        type("Rainy days")
        tap("Create")
        compose.awaitText("This list is empty")
        // `single()` holds because the list just created is the only one.
        val id = runBlocking { lists.lists.first().single().id }
        // The item is added behind the screen's back; the "1 title" wait shows the screen follows
        // the stored list.
        runBlocking { lists.addToList(id, "community.plaviometa", "movie", "tt9100004", "Paper Lanterns", null) }
        compose.awaitText("1 title")
        tap("Select mode")
        poster()
        tap("Remove 1")
        compose.awaitText("Undo")
        // While Undo is still offered, the item is already gone from storage.
        assertTrue(runBlocking { lists.observeItems(id).first() }.isEmpty())
        tap("Undo")
        compose.awaitText("1 title")
        tap("List options")
        tap("Rename")
        type("Sunny days")
        // The last "Rename" node is the dialog's confirm button, not the menu entry tapped before
        // it.
        compose.onAllNodes(hasText("Rename")).onLast().performClick()
        compose.waitUntil(5_000) { runBlocking { lists.getList(id) }?.name == "Sunny days" }
        compose.awaitText("Sunny days")
        tap("List options")
        tap("Delete")
        // The last "Delete" node confirms the dialog.
        compose.onAllNodes(hasText("Delete")).onLast().performClick()
        compose.awaitText("No lists yet")
        assertTrue(runBlocking { lists.lists.first() }.isEmpty())
    }
}
