/*
 * Checks the app's integration classes against the server started by StandInServer. It covers key
 * validation, Trakt and Simkl linking with PKCE codes, list writes through TrackingWrites read
 * back from each service, and library sync through StreamRepository. It also covers a Debrid-Link
 * resolve and IntegrationsScreen driven through Compose. Login state lives in the SettingsStore
 * built in setUp, so a TrackingWrites built on the same store acts for the account the managers
 * linked and loses it when they log out. Tests that need the repository build their own in-memory
 * database and close it in finally.
 */
package com.zenmelix.app.data

import android.app.Application
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.debrid.DebridLinkApi
import com.zenmelix.app.data.debrid.DebridResolveResult
import com.zenmelix.app.data.db.WatchlistItem
import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.data.simkl.SimklManager
import com.zenmelix.app.data.trakt.TraktApi
import com.zenmelix.app.data.trakt.TraktManager
import com.zenmelix.app.ui.screens.IntegrationsScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

/**
 * Integrations against the stand-ins, through the app's own classes: key checks, Trakt and Simkl
 * linking by a pasted code, list writes read back, scrobbles, library sync and the Integrations
 * screen itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntegrationsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var settings: SettingsStore

    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        StandInServer.start()
        settings = SettingsStore(app)
    }

    @Test
    fun keyChecksTellAGoodKeyFromAWrongOne() = runBlocking {
        // Each check maps a key to WORKING or REJECTED; here the keys named as good for each
        // service are accepted, and "bad-key" is refused by every one.
        assertEquals(KeyValidation.WORKING, KeyValidation.torbox("tb-good-key"))
        assertEquals(KeyValidation.REJECTED, KeyValidation.torbox("bad-key"))
        assertEquals(KeyValidation.WORKING, KeyValidation.realDebrid("rd-good-key"))
        assertEquals(KeyValidation.REJECTED, KeyValidation.realDebrid("bad-key"))
        assertEquals(KeyValidation.WORKING, KeyValidation.tmdb("tmdb-good-key"))
        assertEquals(KeyValidation.REJECTED, KeyValidation.tmdb("bad-key"))
        assertEquals(KeyValidation.WORKING, KeyValidation.mdblist("mdb-good-key"))
        assertEquals(KeyValidation.REJECTED, KeyValidation.mdblist("bad-key"))
    }

    @Test
    fun traktLinksByCodeAndFilesAWatchlistTitle() = runBlocking {
        val trakt = TraktManager(settings)
        // The PKCE pair ties the steps together: its state must appear in the authorize URL, and
        // its verifier goes with the code.
        val pkce = trakt.newPkce()
        assertTrue(trakt.authorizeUrl(pkce).contains("state=${pkce.state}"))
        // A refused code returns false and leaves no login behind.
        assertFalse(trakt.loginWithCode("bad-code", pkce.verifier))
        assertFalse(trakt.isLoggedIn())
        assertTrue(trakt.loginWithCode("code-from-the-page", pkce.verifier))
        assertTrue(trakt.isLoggedIn())
        assertEquals("standin", trakt.getUsername())

        val writes = TrackingWrites(settings)
        // Each write returns an outcome whose ok flag is checked, and membership is then read back
        // from Trakt: added gives true, removed gives false.
        assertTrue(writes.traktToggleWatchlist("movie", "tt9100002", "Iron Meadow", add = true).ok)
        assertEquals(true, writes.traktInWatchlist("movie", "tt9100002"))
        assertTrue(writes.traktToggleWatchlist("movie", "tt9100002", "Iron Meadow", add = false).ok)
        assertEquals(false, writes.traktInWatchlist("movie", "tt9100002"))

        // Marks the series watched with the single pair 1 to 1; every outcome must succeed, and
        // Trakt's history must then list the series.
        val outcomes = writes.markWatched("series", "tt9100005", "Northline", 2021, listOf(1 to 1), watched = true)
        assertTrue(outcomes.all { it.ok })
        assertTrue(writes.traktWatchedHistory().orEmpty().any { it.imdbId == "tt9100005" && it.type == "series" })

        // After logout no token is left, so reading the watchlist gives null rather than an empty
        // list.
        trakt.logout()
        assertNull(writes.traktWatchlist())
    }

    @Test
    fun simklLinksByPastedRedirectAndKeepsAStatus() = runBlocking {
        val simkl = SimklManager(settings)
        val pkce = simkl.newPkce()
        // A pasted redirect whose state differs from the expected one is refused as StateMismatch;
        // a matching state yields the code parameter.
        assertEquals(SimklManager.PastedCode.StateMismatch, simkl.codeFromPaste("https://x.example/cb?code=abc&state=other", pkce.state))
        val pasted = simkl.codeFromPaste("https://x.example/cb?code=code-123&state=${pkce.state}", pkce.state)
        assertEquals(SimklManager.PastedCode.Code("code-123"), pasted)
        // A refused code comes back as SimklError rather than as an exception.
        assertTrue(simkl.loginWithCode("bad-code", pkce.verifier) is SimklManager.LoginOutcome.SimklError)
        assertEquals(SimklManager.LoginOutcome.Ok, simkl.loginWithCode("code-123", pkce.verifier))
        assertEquals("Stand-in User", simkl.getUsername())

        val writes = TrackingWrites(settings)
        // The status set through TrackingWrites is read back as HOLD; after removal no status is
        // found, giving null.
        assertTrue(writes.simklSetStatus("movie", "tt9100003", "The Quiet Orbit", SimklApi.Statuses.HOLD).ok)
        assertEquals(SimklApi.Statuses.HOLD, writes.simklStatusOf("movie", "tt9100003"))
        assertTrue(writes.simklRemove("movie", "tt9100003", "The Quiet Orbit").ok)
        assertNull(writes.simklStatusOf("movie", "tt9100003"))
    }

    @Test
    fun syncNowMergesTheWatchlistBothWaysAndCarriesDeletions() = runBlocking {
        // Its own in-memory database, so the sync sees only the rows this test adds.
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        try {
            val repository = StreamRepository(db, StremioApi(), settings)
            // With neither service linked, the repository reports no library sync; after both
            // logins below it reports linked.
            assertFalse(repository.librarySyncLinked())
            val trakt = TraktManager(settings)
            assertTrue(trakt.loginWithCode("sync-code", trakt.newPkce().verifier))
            val simkl = SimklManager(settings)
            assertEquals(SimklManager.LoginOutcome.Ok, simkl.loginWithCode("sync-code", simkl.newPkce().verifier))
            assertTrue(repository.librarySyncLinked())
            // The tokens let the test write to and read from each service directly, bypassing the
            // repository.
            val traktToken = trakt.validAccessToken()!!
            val simklToken = simkl.validAccessToken()!!
            // One title on each side: here, on Trakt's watchlist, on Simkl's plan-to-watch list.
            db.watchlistDao().upsert(WatchlistItem("local|movie|tt9100001", "local", "movie", "tt9100001", "Blue Harbor", null, 1L))
            assertTrue(TraktApi().addToWatchlist(traktToken, listOf(TraktApi.WatchlistEntry("movie", "tt9100004", "Paper Lanterns"))))
            assertTrue(SimklApi().addToList(simklToken, listOf(SimklApi.ListEntry("series", "tt9100005", "Northline"))))

            // One pass spreads the union of the three sides to all three: each title ends up
            // locally, on Trakt's watchlist and on Simkl, compared as type|id pairs. The returned
            // text is the failure message if the prefix check fails.
            val first = repository.syncLibraryWithServices()
            assertTrue(first, first.startsWith("Synced with Trakt + Simkl"))
            val all = setOf("movie|tt9100001", "movie|tt9100004", "series|tt9100005")
            assertEquals(all, db.watchlistDao().getAll().map { "${it.type}|${it.metaId}" }.toSet())
            assertEquals(all, TraktApi().getWatchlist(traktToken).map { "${it.type}|${it.imdbId}" }.toSet())
            assertEquals(all, SimklApi().getAllItems(simklToken).map { "${it.type}|${it.imdbId}" }.toSet())

            // A title deleted here leaves both services on the next pass.
            db.watchlistDao().deleteByKey("local|movie|tt9100001")
            repository.syncLibraryWithServices()
            assertTrue(TraktApi().getWatchlist(traktToken).none { it.imdbId == "tt9100001" })
            assertTrue(SimklApi().getAllItems(simklToken).none { it.imdbId == "tt9100001" })

            // A title held here under two addons leaves under both once it is deleted on the services.
            db.watchlistDao().upsert(WatchlistItem("other|movie|tt9100004", "other", "movie", "tt9100004", "Paper Lanterns", null, 2L))
            assertTrue(TraktApi().removeFromWatchlist(traktToken, listOf(TraktApi.WatchlistEntry("movie", "tt9100004", "Paper Lanterns"))))
            assertTrue(SimklApi().removeFromList(simklToken, listOf(SimklApi.ListEntry("movie", "tt9100004", "Paper Lanterns"))))
            repository.syncLibraryWithServices()
            assertTrue(db.watchlistDao().getAll().none { it.metaId == "tt9100004" })
        } finally {
            db.close()
        }
    }

    @Test
    fun debridLinkResolvesACachedTorrent() = runBlocking {
        // A 40-character string of repeated "ab" with file index 0; the result is printed in the
        // failure message if it isn't Resolved.
        val result = DebridLinkApi("dl-good-key").resolveCachedDetailed("ab".repeat(20), fileIdx = 0)
        assertTrue("$result", result is DebridResolveResult.Resolved)
    }

    @Test
    fun integrationsScreenChecksADebridKeyAndLinksTrakt() {
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        try {
            val repository = StreamRepository(db, StremioApi(), settings)
            // Drives the real screen over this repository; its taps write through the same
            // SettingsStore the assertions read.
            compose.setContent { IntegrationsScreen(repository) }
            // A wrong TorBox key is checked with the service and saved as rejected.
            compose.onNodeWithText("Torbox").performClick()
            compose.onNodeWithText("Add key").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("bad-torbox-key")
            compose.onNodeWithText("Save").performClick()
            // Saving checks the key with the service; the wait ends when the "Wrong key" status
            // text appears, and the rejected status is then stored in settings.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Wrong key", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(KeyValidation.REJECTED, settings.torboxKeyStatus)

            // Trakt: Link opens the browser page, the pasted code links the account.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Trakt"))
            compose.onNodeWithText("Trakt").performClick()
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Link Trakt"))
            compose.onNodeWithText("Link Trakt").performClick()
            // Pasting the code the page would show and submitting it links the account; the
            // username shown and stored is the one the service returns.
            compose.onNode(hasSetTextAction()).performTextInput("code-from-the-page")
            compose.onNodeWithText("Submit").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Linked as standin", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("standin", settings.traktUsername)
        } finally {
            db.close()
        }
    }
}
