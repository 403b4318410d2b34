/*
 * Tests PlavioAccountManager and the backup classes against the backend started by StandInServer,
 * each test with its own in-memory Room database. setUp builds the database, then a
 * StreamRepository over it, then the account manager that takes that repository. tearDown signs
 * out before closing the database, so no session is left for the next test. Calls return Result
 * values, and getOrThrow turns any failure into a test failure.
 */
package com.zenmelix.app.data

import android.app.Application
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.data.cloud.PlavioAccountManager
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.WatchlistItem
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer

/**
 * The Plavio account against the stand-in backend (sign-up, sign-in, password change and reset,
 * cloud backup and restore) and the encrypted backup file, through the app's own classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountBackupTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase
    private lateinit var repository: StreamRepository
    private lateinit var account: PlavioAccountManager

    @Before
    fun setUp() {
        StandInServer.start()
        // In memory, so each test starts with an empty database; main-thread queries are allowed
        // because the tests call the DAOs inside runBlocking on the test thread.
        db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        repository = StreamRepository(db, StremioApi(), SettingsStore(app))
        account = PlavioAccountManager(app, repository)
    }

    @After
    fun tearDown() {
        runBlocking { account.signOut() }
        db.close()
    }

    /**
     * Eight characters of a random UUID, so each sign-up uses a new address on the same server.
     */
    private fun newEmail() = "user-${UUID.randomUUID().toString().take(8)}@zenmelix.example"

    /**
     * The one watchlist row the backup tests store, clear and expect back, compared by its key and
     * name.
     */
    private val row = WatchlistItem("movie:tt0000001", "community.plaviometa", "movie", "tt0000001", "Stand-in Movie", null, 1_700_000_000_000L)

    @Test
    fun signUpSignInPasswordChangeAndReset() = runBlocking {
        val email = newEmail()
        assertEquals(true, account.signUp(email, "first-pass-1", "Tester").getOrThrow())
        assertTrue(account.isSignedIn())
        assertEquals("Tester", account.username)

        // The name comes back trimmed, with inner runs of spaces collapsed: "  New   Name "
        // becomes "New Name".
        account.updateProfile("  New   Name ").getOrThrow()
        assertEquals("New Name", account.username)
        account.changePassword("second-pass-2").getOrThrow()
        account.signOut()
        assertFalse(account.isSignedIn())

        // After the change, the old password fails with this message and leaves the account signed
        // out.
        val refused = account.signIn(email, "first-pass-1")
        assertEquals("Wrong email or password.", refused.exceptionOrNull()?.message)
        assertFalse(account.isSignedIn())
        account.signIn(email, "second-pass-2").getOrThrow()
        assertTrue(account.isSignedIn())
        account.signOut()

        // The reset code is read from the stand-in's outbox, as the user would read the email.
        account.requestPasswordReset(email).getOrThrow()
        val outbox = OkHttpClient().newCall(Request.Builder().url("${PlavioAccountManager.BASE_URL}/standin/outbox").build()).execute()
            .use { JSONArray(it.body!!.string()) }
        // The last outbox entry addressed to this email holds the newest code, if more than one
        // message went there.
        val code = (0 until outbox.length()).map { outbox.getJSONObject(it) }.last { it.getString("to") == email }.getString("code")
        // A code that doesn't match fails the reset; the real code then sets the third password
        // and leaves the account signed out.
        assertTrue(account.verifyResetAndSetPassword(email, "000000x", "third-pass-3").isFailure)
        account.verifyResetAndSetPassword(email, code, "third-pass-3").getOrThrow()
        assertFalse(account.isSignedIn())
        account.signIn(email, "third-pass-3").getOrThrow()
    }

    @Test
    fun cloudBackupThenRestoreBringsBackTheWatchlist() = runBlocking {
        account.signUp(newEmail(), "cloud-pass-1", "Cloud").getOrThrow()
        // A new account has nothing in the cloud yet, so restore reports false.
        assertEquals(false, account.restoreFromAccount().getOrThrow())
        db.watchlistDao().upsert(row)
        assertEquals(true, account.backupNow().getOrThrow())

        // Cleared data holds less than the cloud: backing up now asks first instead of overwriting.
        db.watchlistDao().clearAll()
        // false means no upload happened; the restore that follows reports true and brings back
        // the single row.
        assertEquals(false, account.backupNow().getOrThrow())
        assertEquals(true, account.restoreFromAccount().getOrThrow())
        assertEquals(listOf(row.key), db.watchlistDao().getAll().map { it.key })
        assertEquals("Stand-in Movie", db.watchlistDao().getAll().single().name)
    }

    @Test
    fun encryptedFileBackupRoundTripsAndRefusesAWrongPassword() = runBlocking {
        db.watchlistDao().upsert(row)
        val json = repository.exportBackupJson().getOrThrow()
        // A 9-character password is refused with an IllegalArgumentException.
        val short = runCatching { BackupCrypto.encrypt(json, "too-short".toCharArray()) }
        assertTrue(short.exceptionOrNull() is IllegalArgumentException)

        // A document the user picked in the system file picker, kept in a file here.
        val file = File(app.cacheDir, BackupManager.suggestedFileName())
        // The shadow content resolver maps this URI to streams on the cache file, so BackupManager
        // writes and reads through the content resolver as it would for a picked document.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A${file.name}")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        BackupManager.write(app, uri, BackupCrypto.encrypt(json, "a long backup password".toCharArray()))
        val read = BackupManager.read(app, uri)
        // The stored text is recognised as encrypted and doesn't hold the title in plain text.
        assertTrue(BackupCrypto.isEncrypted(read))
        assertFalse(read.contains("Stand-in Movie"))

        val wrong = runCatching { BackupCrypto.decrypt(read, "not the password".toCharArray()) }
        assertEquals("Wrong password, or the backup file is damaged.", wrong.exceptionOrNull()?.message)

        // Clearing first shows that the row comes back from the decrypted file, not from what was
        // already stored.
        db.watchlistDao().clearAll()
        repository.importBackupJson(BackupCrypto.decrypt(read, "a long backup password".toCharArray())).getOrThrow()
        assertEquals(listOf(row.key), db.watchlistDao().getAll().map { it.key })
    }
}
