package com.zenmelix.app.ui.screens

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.data.AppConfig
import com.zenmelix.app.data.KeyValidation
import com.zenmelix.app.data.trakt.TraktApi
import com.zenmelix.app.data.trakt.TraktManager
import com.zenmelix.app.data.cloud.PlavioAccountManager
import com.zenmelix.app.data.db.WatchlistItem
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Integrations, the account and backup to a file from the app's start: Settings
 * in the dock, then the rows and forms a user taps, against the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AccountJobsTest {
    init {
        TestHost.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val dao get() = (compose.activity.application as PulseApp).database.watchlistDao()
    private val row = WatchlistItem("local|movie|tt9100001", "local", "movie", "tt9100001", "Blue Harbor", null, 1L)
    private val email = "acct-${UUID.randomUUID().toString().take(8)}@zenmelix.example"

    // The clock moves as these waits move it.
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shown(text: String) = waitFor(hasText(text, substring = true))

    private fun tap(text: String) {
        val node = hasText(text) or hasContentDescription(text)
        waitFor(node)
        compose.onAllNodes(node).onFirst().performClick()
    }

    /** The remote config's announcement, when the config came in, waits for the update prompt. */
    private fun dismissAnnouncement() {
        if (AppConfig.current().announcement != null) tap("Got it")
    }

    private fun type(label: String, value: String) {
        val field = hasSetTextAction() and hasText(label)
        waitFor(field)
        compose.onNode(field).performTextReplacement(value)
    }

    /** Past the update prompt and the announcement, Settings in the dock, then the account card. */
    private fun openAccount() {
        compose.mainClock.autoAdvance = false
        tap("Later")
        dismissAnnouncement()
        tap("Settings")
        tap("Not signed in")
        shown("Sign in to Plavio")
    }

    private fun signUp() {
        tap("Create account")
        type("Email", email)
        type("User name", "Tester")
        type("Password", "first-pass-1")
        type("Confirm password", "first-pass-1")
        tap("Create account")
        shown("Signed in.")
    }

    /** Past the prompts, Settings in the dock, the Addons & Integrations row, then Integrations. */
    private fun openIntegrations() {
        compose.mainClock.autoAdvance = false
        tap("Later")
        dismissAnnouncement()
        tap("Settings")
        tap("Addons & Integrations")
        tap("Integrations")
        shown("Connect debrid, tracking")
    }

    /** A key typed into a service's card and saved: [shown] is what the card says after the check. */
    private fun saveKey(service: String, key: String, shown: String) {
        tap(service)
        type("$service API key", key)
        tap("Save")
        waitFor(hasText(shown))
        tap(service)
    }

    @Test
    fun integrationsCheckKeysAndSyncNowMergesTheWatchlistBothWays() {
        val settings = (compose.activity.application as PulseApp).repository.settings
        // Trakt linked by the stand-in's code exchange, through the app's own manager.
        val trakt = TraktManager(settings)
        assertTrue(runBlocking { trakt.loginWithCode("code-from-the-page", trakt.newPkce().verifier) })
        val traktToken = settings.traktAccessToken!!
        runBlocking {
            dao.upsert(row)
            TraktApi().addToWatchlist(traktToken, listOf(TraktApi.WatchlistEntry("movie", "tt9100004", "Paper Lanterns")))
        }
        openIntegrations()
        saveKey("TMDB", "tmdb-good-key", "Key verified — connected ✓")
        saveKey("MDBList", "mdb-good-key", "Key verified — connected ✓")
        assertEquals(listOf("tmdb-good-key", "mdb-good-key"), listOf(settings.tmdbApiKey, settings.mdblistApiKey))
        tap("Trakt")
        shown("Linked as standin")

        tap("Library sync")
        shown("Synced with Trakt")
        val here = runBlocking { dao.getAll() }.map { it.metaId }
        assertTrue(here.toString(), here.containsAll(listOf("tt9100001", "tt9100004")))
        val onTrakt = runBlocking { TraktApi().getWatchlist(traktToken) }.map { it.imdbId }
        assertTrue(onTrakt.toString(), onTrakt.containsAll(listOf("tt9100001", "tt9100004")))
    }

    @Test
    fun wrongKeysAreRefusedAsTheCardsSay() {
        val settings = (compose.activity.application as PulseApp).repository.settings
        openIntegrations()
        saveKey("TMDB", "bad-tmdb-key", "TMDB didn't accept this key.")
        saveKey("MDBList", "bad-mdb-key", "MDBList didn't accept this key.")
        assertEquals(KeyValidation.REJECTED, settings.mdblistKeyStatus)
    }

    @Test
    fun signUpChangePasswordBackUpRestoreSignOutAndIn() {
        openAccount()
        signUp()
        tap("Change password")
        type("New password", "second-pass-2")
        tap("Update password")
        shown("Password changed")

        // Back up now, lose the watchlist, an added addon and a changed setting, restore them from the cloud.
        val app = compose.activity.application as PulseApp
        val addon = runBlocking { dao.upsert(row); app.repository.addAddonFromUrl("https://addon.example/manifest.json").getOrThrow() }
        app.settings.setKeepScreenOn(false)
        tap("Back up now")
        shown("Backed up just now.")
        runBlocking { dao.clearAll(); app.repository.removeAddon(addon.id) }
        app.settings.setKeepScreenOn(true)
        tap("Restore from cloud")
        shown("Backup restored.")
        assertEquals(listOf("Blue Harbor"), runBlocking { dao.getAll() }.map { it.name })
        assertTrue(runBlocking { app.database.addonDao().getAll() }.any { it.id == addon.id })
        assertEquals(false, app.settings.keepScreenOn)

        tap("Sign out")
        shown("Sign in to Plavio")
        type("Password", "second-pass-2")
        tap("Sign in")
        // The account holds a cloud backup, so signing in offers it.
        shown("Welcome back")
    }

    @Test
    fun wrongPasswordIsRefusedAndAResetCodeSetsANewOne() {
        openAccount()
        signUp()
        tap("Sign out")
        type("Password", "not-my-password")
        tap("Sign in")
        shown("Wrong email or password.")

        tap("Forgot password?")
        tap("Send code")
        shown("Enter the code")
        // The code is read from the stand-in's outbox, as the user reads the email.
        val outbox = JSONArray(URL("${PlavioAccountManager.BASE_URL}/standin/outbox").readText())
        val code = (0 until outbox.length()).map { outbox.getJSONObject(it) }.last { it.getString("to") == email }.getString("code")
        type("Code", code)
        type("New password", "third-pass-3")
        tap("Set new password")
        shown("Password updated")
        type("Password", "third-pass-3")
        tap("Sign in")
        shown("Signed in.")
    }
}
