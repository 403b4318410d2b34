package com.zenmelix.app.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.data.AppConfig
import com.zenmelix.app.data.KeyValidation
import com.zenmelix.app.data.cloud.PlavioAccountManager
import com.zenmelix.app.data.db.WatchlistItem
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The dialogs with a text field of the integrations, the account and the file backup from the app's start. No screen-size
 * qualifier: with one, such a dialog never gets idle under Robolectric (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
class AccountDialogJobsTest {
    init {
        TestHost.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as PulseApp
    private val email = "dlg-${UUID.randomUUID().toString().take(8)}@zenmelix.example"

    private fun waitFor(m: SemanticsMatcher, ms: Long = 20_000) = compose.waitUntil(ms) {
        compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shown(text: String) = waitFor(hasText(text, substring = true))

    /** Taps [text]; a row below the fold of a list is scrolled to first. */
    private fun tap(text: String) {
        val node = hasText(text) or hasContentDescription(text)
        // When nothing matches within 5 s, the row is taken to sit below the fold of a lazy list:
        // the one node offering scroll-to-index scrolls until the row is composed.
        runCatching { waitFor(node, 5_000) }.onFailure { compose.onNode(hasScrollToIndexAction()).performScrollToNode(node) }
        // Scrolling fails on a node with no scrollable parent; runCatching lets the click go ahead
        // anyway.
        compose.onAllNodes(node).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun type(label: String, value: String) {
        val field = hasSetTextAction() and hasText(label)
        waitFor(field)
        compose.onAllNodes(field).onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(value)
    }

    /** Past the update prompt and the announcement, then Settings in the dock and [rows]. */
    private fun openSettings(vararg rows: String) {
        tap("Later")
        // The announcement dialog shows only when the fetched remote config carries one, so Got it
        // is tapped only then.
        if (AppConfig.current().announcement != null) tap("Got it")
        tap("Settings")
        rows.forEach(::tap)
    }

    private fun signUp() {
        openSettings("Not signed in", "Create account")
        type("Email", email)
        type("User name", "Tester")
        type("Password", "first-pass-1")
        type("Confirm password", "first-pass-1")
        tap("Create account")
        shown("Signed in.")
    }

    /** The code the stand-in's authorize page shows, read as the user reads the browser page. */
    private fun codeFromBrowser(): String {
        // The link button starts an activity whose data is the authorize page URL, and that page
        // is fetched here directly.
        val page = URL(shadowOf(compose.activity).nextStartedActivity.dataString).readText()
        // The code sits between id="code"> and the next '<'; a page without it fails the test at
        // the !!.
        return Regex("id=\"code\">([^<]+)<").find(page)!!.groupValues[1]
    }

    /** The document the file picker hands back: Robolectric's content resolver serves it from [file]. */
    private fun document(file: File): Uri = Uri.parse("content://com.android.externalstorage.documents/document/${file.name}").also {
        // Both streams use the same file, so a backup written through this Uri is read back by
        // later picks of it.
        shadowOf(compose.activity.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file) }
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(it) { FileInputStream(file) }
    }

    /** Answers the file picker the backup screen opened with [doc]. */
    private fun pick(doc: Uri) {
        // This takes the most recent start-for-result, so it must follow the tap that opened the
        // picker; RESULT_OK with the Uri answers as if the user chose that document.
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(doc))
    }

    @Test
    fun debridKeyIsCheckedInItsDialogAndABadOneRefused() {
        openSettings("Addons & Integrations", "Integrations", "Real-Debrid", "Add key")
        type("API Key", "rd-good-key")
        tap("Save")
        waitFor(hasText("Connected"))
        assertEquals(KeyValidation.WORKING, app.repository.settings.realDebridKeyStatus)
        tap("Change key")
        type("API Key", "bad-rd-key")
        tap("Save")
        waitFor(hasText("Wrong key"))
        assertEquals(KeyValidation.REJECTED, app.repository.settings.realDebridKeyStatus)
    }

    @Test
    fun traktAndSimklLinkByThePastedCode() {
        openSettings("Addons & Integrations", "Integrations", "Trakt", "Link Trakt")
        type("Code", codeFromBrowser())
        tap("Submit")
        shown("Linked as standin. Your watchlist")
        tap("Simkl")
        tap("Link Simkl")
        type("Pin", codeFromBrowser())
        tap("Submit")
        shown("Linked as Stand-in User. Your library")
        assertEquals("Stand-in User", app.repository.settings.simklUsername)
    }

    @Test
    fun userNameChangesThroughItsDialog() {
        signUp()
        tap("Edit name")
        type("User name", "Renamed Tester")
        tap("Save")
        shown("Profile saved.")
        shown("Renamed Tester")
        // The stand-in holds the new name: a fresh sign-in returns it.
        val c = URL("${PlavioAccountManager.BASE_URL}/auth/v1/token?grant_type=password").openConnection() as HttpURLConnection
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(JSONObject().put("email", email).put("password", "first-pass-1").toString().toByteArray()) }
        val user = JSONObject(c.inputStream.reader().readText()).getJSONObject("user")
        assertEquals("Renamed Tester", user.getJSONObject("user_metadata").getString("username"))
    }

    @Test
    fun profileNameChangesThroughItsDialogWhenSignedOut() {
        openSettings("Not signed in", "Your account")
        type("Name", "Sam Rivers")
        tap("Save")
        shown("Sam Rivers")
    }

    @Test
    fun backupExportedToAFileWithAPasswordIsRestored() {
        val dao = app.database.watchlistDao()
        // Written to the local database before sign-up, so the backup has one watchlist row to
        // carry.
        runBlocking { dao.upsert(WatchlistItem("local|movie|tt9100001", "local", "movie", "tt9100001", "Blue Harbor", null, 1L)) }
        signUp()
        tap("Backup to a file")
        tap("Export encrypted backup")
        // too-short has 9 characters, one under the minimum the message names; long-enough-pw
        // below has 14.
        type("Password", "too-short")
        tap("Continue")
        shown("Use a backup password with at least 10 characters.")
        tap("Export encrypted backup")
        type("Password", "long-enough-pw")
        tap("Continue")
        // The document is registered only after Continue, right before the picker is answered.
        val doc = document(File(compose.activity.cacheDir, "backup.plavio"))
        pick(doc)
        shown("Encrypted backup saved.")

        // The watchlist is emptied, so the row seen at the end can only have come from the file.
        runBlocking { dao.clearAll() }
        tap("Inspect, verify and restore backup")
        pick(doc)
        // A wrong password gets the same message as a damaged file.
        type("Password", "not-the-password")
        tap("Continue")
        shown("Wrong password, or the backup file is damaged.")
        tap("Inspect, verify and restore backup")
        pick(doc)
        type("Password", "long-enough-pw")
        tap("Continue")
        shown("This backup is valid")
        tap("Restore")
        shown("Backup restored.")
        // Exactly one row, named as the one written at the start, proves the restore.
        assertEquals(listOf("Blue Harbor"), runBlocking { dao.getAll() }.map { it.name })
    }
}
