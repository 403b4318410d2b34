package com.zenmelix.app

import android.app.Application
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.util.Log
import androidx.room.Room
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.zenmelix.app.data.AppConfig
import com.zenmelix.app.data.AppStats
import com.zenmelix.app.data.DatabaseProvider
import com.zenmelix.app.data.CrashReports
import com.zenmelix.app.data.CwPosterResolver
import com.zenmelix.app.data.LibrarySyncManager
import com.zenmelix.app.data.LogoResolver
import com.zenmelix.app.data.MdbRatingsResolver
import com.zenmelix.app.data.MotionPreferences
import com.zenmelix.app.data.ProfilesManager
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StremioApi
import com.zenmelix.app.data.cloud.PlavioAccountManager
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.MIGRATION_1_2
import com.zenmelix.app.data.db.MIGRATION_2_3
import com.zenmelix.app.data.db.MIGRATION_3_4
import com.zenmelix.app.data.db.MIGRATION_4_5
import com.zenmelix.app.data.db.MIGRATION_5_6
import com.zenmelix.app.data.db.MIGRATION_6_7
import com.zenmelix.app.data.db.MIGRATION_7_8
import com.zenmelix.app.data.db.MIGRATION_8_9
import com.zenmelix.app.data.db.MIGRATION_9_10
import com.zenmelix.app.data.db.MIGRATION_10_11
import com.zenmelix.app.data.db.MIGRATION_11_12
import com.zenmelix.app.data.db.MIGRATION_12_13
import com.zenmelix.app.data.db.MIGRATION_13_14
import com.zenmelix.app.data.db.MIGRATION_14_15
import com.zenmelix.app.data.db.MIGRATION_15_16
import com.zenmelix.app.data.db.MIGRATION_16_17
import com.zenmelix.app.data.db.MIGRATION_17_18
import com.zenmelix.app.data.db.MIGRATION_18_19
import com.zenmelix.app.data.download.DownloadManager
import com.zenmelix.app.ui.tv.isTelevision
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Process-wide services: the database, the settings store and the repository,
 * created once here and shared by the screens, plus the startup work.
 */
class PulseApp : Application(), ImageLoaderFactory {
    companion object {
        /**
         * The same name is used for the Room file, its backups and deleteDatabase. Renaming it
         * leaves the old file unused on disk.
         */
        private const val DB_NAME = "pulse-stream.db"
        private const val CRASH_FILE = "last_crash.txt"
    }

    /**
     * Assigned in onCreate. A read before that throws UninitializedPropertyAccessException.
     */
    lateinit var database: AppDatabase
        private set
    lateinit var repository: StreamRepository
        private set
    lateinit var settings: SettingsStore
        private set

    /** Process-lifetime scope for one-shot startup work that must not block the first
     *  frame and must not die with a screen. Failures are only logged. */
    private val appScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            Log.e("PulseApp", "Background startup task failed", e)
        },
    )

    /**
     * Coil's image loader, with a smaller memory cache on TV-class devices.
     */
    override fun newImageLoader(): ImageLoader {
        val television = isTelevision()
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(if (television) 0.08 else 0.25)
                    .build()
            }
            /** Disk cache: sized as a percentage of storage, not a fixed count. */
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.02)
                    .build()
            }
            /** Server cache headers are ignored; Coil's own caches decide. */
            .respectCacheHeaders(false)
            .build()
    }

    override fun onCreate() {
        /** Crash persistence first, so failures during startup are recorded too. */
        installCrashCatcher()
        // The crash handler is installed before this call, so a throw anywhere below is still
        // written to disk.
        super.onCreate()
        MotionPreferences.initialize(this)
        /** One SettingsStore for the whole process: the cold-start profile is applied
         *  to it exactly once below. */
        database = openDatabase()
        DatabaseProvider.install(database)
        // SettingsStore is created after the database, because ProfilesManager needs both.
        settings = SettingsStore(this)
        val profilesManager = ProfilesManager(database, settings)
        /** Apply the active profile's settings before the repository and the screens
         *  read them. */
        profilesManager.applyColdStartProfile()
        repository = StreamRepository(database, StremioApi(), settings)
        AppConfig.start(this)

        /** One-shot startup work, off the main thread on the process-lifetime appScope.
         *  Each step runs on its own; a failing step does not stop the next. */
        appScope.launch {
            /** Resume downloads interrupted when the previous process ended. */
            runCatching { DownloadManager.get(this@PulseApp).recoverInterruptedDownloads() }
            runCatching { profilesManager.ensureSeeded() }
            runCatching { repository.ensurePreinstalledAddons() }
            /** Remove preinstalled addons that are no longer shipped. Runs before the
             *  bundled-addon reinstall below. */
            runCatching { repository.removeRetiredPreinstalledAddons() }
            /** Remove the formerly preinstalled Public HD addon. */
            runCatching { repository.removePreinstalledPublicHd() }
            /** Restore any missing or outdated bundled addon. */
            runCatching { repository.ensureBundledAddons() }
            /** Set the logo on installed addons that lack one. */
            runCatching { repository.backfillAddonLogos() }
            // This runs after the installs and removals above, so the order covers the final set
            // of addons.
            runCatching { repository.normalizeAddonSortOrder() }
            runCatching { repository.pruneOversizedCache() }
            /** Library sync, throttled to one per 6h. It runs after the steps above. */
            runCatching {
                val sync = LibrarySyncManager(database, settings)
                // 6 * 3,600,000 ms = 21,600,000 ms, which is six hours since the last recorded
                // sync.
                if (sync.isLinked() && System.currentTimeMillis() - settings.librarySyncLastAt > 6 * 3_600_000L) {
                    sync.sync()
                }
            }
        }

        /** Logo, poster and ratings lookups go through the repository. */
        LogoResolver.fetcher = { type, tmdbId, apiKey -> repository.resolveLogoUrl(type, tmdbId, apiKey) }
        CwPosterResolver.fetcher = { type, tmdbId, apiKey -> repository.resolvePosterUrl(type, tmdbId, apiKey) }
        MdbRatingsResolver.fetcher = { url -> repository.mdbRatings(url) }
        MdbRatingsResolver.settings = settings

        /** Usage statistics: count this launch. */
        appScope.launch { AppStats.trackLaunch(this@PulseApp) }

        /** The crash reporter goes live only when the user opted in. */
        appScope.launch { CrashReports.initIfEnabled(this@PulseApp, settings) }

        /** Plavio auto-backup: a due backup is flagged as pending, then run after a short
         *  delay and not while the player is open. */
        appScope.launch {
            val account = PlavioAccountManager(this@PulseApp, repository)
            // If the due check throws, the backup counts as not due.
            val due = runCatching { account.autoBackupDue() }.getOrDefault(false)
            /** Persisted pending flag, so a deferred backup is not lost. */
            if (due) settings.autoBackupPending = true
            delay(90_000)
            /** Up to ~5 minutes of deferral while the player is open. */
            var waitedMin = 0
            // Each pass waits 30 s, so ten passes cap the deferral at 5 minutes. With the 90 s
            // delay above, the backup starts at most about 6.5 minutes after launch.
            while (MainActivity.isPlayerActive && waitedMin < 10) { delay(30_000); waitedMin++ }
            // The player is still open after the last wait. The pending flag stays set so the next
            // launch retries, and the state text is written only when that flag is set.
            if (MainActivity.isPlayerActive) {
                if (settings.autoBackupPending) {
                    settings.autoBackupLastState = "held: player stayed open \u2014 will retry next launch"
                }
                return@launch
            }
            // This runs whether or not `due` was true here, so a backup still pending from an
            // earlier launch is also attempted. Any failure is dropped.
            runCatching { account.autoBackup() }
        }

        /** Push a watchlist change to the linked library, at most one sync per minute. */
        repository.onWatchlistChanged = {
            appScope.launch {
                val sync = LibrarySyncManager(database, settings)
                // Changes made within 60,000 ms of the last sync are not pushed from here.
                if (sync.isLinked() && System.currentTimeMillis() - settings.librarySyncLastAt > 60_000L) {
                    runCatching { sync.sync() }
                }
            }
        }
    }

    /** Open the Room database, recovering a corrupt file by recreating it.
     *  The preinstall flags are cleared then, so the bundled addons are seeded again.
     *
     *  The writable open runs inside the try: building the Room instance is lazy, so
     *  a corrupt file would otherwise only fail later, outside this recovery. */
    private fun openDatabase(): AppDatabase {
        return try {
            buildDatabase().also { it.openHelper.writableDatabase }
        } catch (e: Exception) {
            if (!isCorruption(e)) throw e
            Log.e("PulseApp", "Database file corrupt, backing up and recreating", e)
            /** The corrupt file and its -wal/-shm files are renamed to ".corrupt.bak"
             *  rather than deleted; failures here are ignored. Only the final rebuild
             *  may throw. */
            runCatching {
                val dbFile = getDatabasePath(DB_NAME)
                if (dbFile.exists()) {
                    val backup = File(dbFile.parent, "$DB_NAME.corrupt.bak")
                    // Any older backup is removed first, so only the most recent corrupt file is
                    // kept and the rename target is free.
                    runCatching { backup.delete() }
                    dbFile.renameTo(backup)
                    for (suffix in listOf("-wal", "-shm")) {
                        runCatching {
                            File(dbFile.parent, DB_NAME + suffix)
                                .renameTo(File(dbFile.parent, "$DB_NAME$suffix.corrupt.bak"))
                        }
                    }
                } else {
                    // No main file exists, yet corruption was reported. deleteDatabase also
                    // removes the journal files left beside it.
                    deleteDatabase(DB_NAME)
                }
            }
            // `settings` is not assigned yet when the database opens, so a separate SettingsStore
            // instance clears the flags.
            runCatching { SettingsStore(this).clearPreinstallFlags() }
            // This instance is not opened eagerly. A failure in the recreated file surfaces on
            // first use, outside this recovery.
            buildDatabase()
        }
    }

    /** True if [e] (or any cause in its chain) signals a corrupt/invalid SQLite database
     *  file — the case that warrants a recreate-and-reseed. Other open failures are
     *  rethrown. */
    private fun isCorruption(e: Throwable): Boolean {
        var cause: Throwable? = e
        while (cause != null) {
            if (cause is SQLiteDatabaseCorruptException) return true
            /** Message text as a fallback signal, lowercased with Locale.ROOT so the
             *  matching does not depend on the device locale. */
            val message = (cause.message ?: "").lowercase(Locale.ROOT)
            // A wrapping exception still matches if any cause in its chain carries one of these
            // phrases.
            if (message.contains("database disk image is malformed") ||
                message.contains("file is not a database") ||
                message.contains("database is corrupt") ||
                message.contains("notadb")
            ) return true
            cause = cause.cause
        }
        return false
    }

    /**
     * No destructive fallback is set, so every version step up to 19 must be listed. A gap makes
     * the open fail, and isCorruption does not treat that as corruption, so it is rethrown.
     */
    private fun buildDatabase(): AppDatabase = Room.databaseBuilder(this, AppDatabase::class.java, DB_NAME)
        .addMigrations(
            MIGRATION_1_2, MIGRATION_2_3,
            MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
            MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14,
            MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19,
        )
        .build()

    /** Write uncaught crashes to a file the next launch can show, then pass them on. */
    private fun installCrashCatcher() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // MODE_PRIVATE truncates the file, so only the latest crash is kept.
                openFileOutput(CRASH_FILE, MODE_PRIVATE).bufferedWriter().use {
                    it.write(Log.getStackTraceString(throwable))
                }
            } catch (_: Exception) {
            }
            // Passing the crash on keeps the platform's normal crash handling. Without it the
            // process would not end as usual.
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun readCrashReport(): String? =
        File(filesDir, CRASH_FILE).takeIf { it.exists() }?.readText()?.take(6000)

    fun clearCrashReport() {
        try {
            // A missing file makes delete return false. It does not throw.
            File(filesDir, CRASH_FILE).delete()
        } catch (_: Exception) {
        }
    }
}
