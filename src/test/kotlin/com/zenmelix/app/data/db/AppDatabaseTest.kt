/*
 * Tests the Room database: each test builds a real on-disk file in open() and deletes it in
 * close(), so no rows carry over between tests. CurrentProfile.id is process-wide state that the
 * profile-scoped DAOs fall back to when no profile is passed. It is set to the default id before
 * and after every test, so a test that switches profiles cannot change what later tests read. Most
 * tests write through one DAO and then check ordering, per-profile isolation, cascades or state
 * changes. One test instead writes a version 43 file from the exported schema and reopens it to
 * check that its rows survive the upgrade.
 */
package com.zenmelix.app.data.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Opens the database as PulseApp.openDatabase does (file "pulse-stream.db", the builder with every
 * manual migration, an eager writable open) and round-trips rows through each DAO.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * lateinit because it is built in open(); the version 43 test closes it and calls open()
     * again, which replaces it.
     */
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        // Set before the builder runs, so every test starts on the default profile whichever test
        // ran before it.
        CurrentProfile.id = Profiles.DEFAULT_ID
        // A named file rather than an in-memory database, so the file-exists check and the version
        // 43 upgrade work on a real file. Touching writableDatabase in also{} makes Room open,
        // create or migrate the file now instead of on the first DAO call, so a failing migration
        // breaks setup rather than a later assertion.
        db = Room.databaseBuilder(app, AppDatabase::class.java, DB_NAME)
            .addMigrations(
                MIGRATION_1_2, MIGRATION_2_3,
                MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
                MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14,
                MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19,
            )
            .build()
            .also { it.openHelper.writableDatabase }
    }

    @After
    fun close() {
        // Closed before deleteDatabase so the file is no longer held open, and deleted so the next
        // open() creates it from scratch.
        db.close()
        app.deleteDatabase(DB_NAME)
        // Leaves the global profile on the default for any test class that runs next.
        CurrentProfile.id = Profiles.DEFAULT_ID
    }

    @Test
    fun opensTheAppFileAtTheCurrentVersion() {
        assertTrue(app.getDatabasePath(DB_NAME).exists())
        // SQLite's user_version for the opened file; this number has to change whenever
        // AppDatabase's schema version does.
        assertEquals(44, db.openHelper.writableDatabase.version)
    }

    @Test
    fun addonsAndCachesRoundTrip() = runBlocking {
        val addons = db.addonDao()
        addons.upsert(addon("b", sortOrder = 1, addedAt = 1))
        addons.upsert(addon("a", sortOrder = 0, addedAt = 2))
        addons.upsert(addon("c", sortOrder = 1, addedAt = 0))
        // Ordered by sortOrder and then by addedAt: a (0, 2) comes first, then c (1, 0) before b
        // (1, 1).
        assertEquals(listOf("a", "c", "b"), addons.getAll().map { it.id })
        addons.setShowOnHome("c", false)
        addons.deleteById("a")
        // The first emission of the Flow already reflects the setShowOnHome and delete calls made
        // just before it.
        val left = addons.observeAll().first()
        assertEquals(listOf("c", "b"), left.map { it.id })
        assertEquals(false, left.first().showOnHome)

        val catalog = db.catalogCacheDao()
        catalog.upsertAll(
            listOf(
                catalogRow("c1", "b", "https://b.example", "[]"),
                catalogRow("m1", "m3u", "https://lists.example/one.m3u", "[]"),
                catalogRow("m2", "m3u", "https://lists.example/two.m3u", "[]"),
                catalogRow("big", "b", "https://b.example", "x".repeat(500)),
            ),
        )
        // Only the one.m3u row goes; m2 shares the addon but not the URL, and b's rows have
        // another addon.
        catalog.deleteM3uPlaylist("https://lists.example/one.m3u")
        assertEquals(setOf("c1", "m2", "big"), catalog.getAll().map { it.key }.toSet())
        // Returns the number of rows removed: only "big", whose items text is 500 characters
        // against 2 for the others, passes the limit of 100.
        assertEquals(1, catalog.pruneOversized(100))
        // Every key not in the list is removed, so m2 goes here.
        catalog.pruneExcept(listOf("c1"))
        assertEquals(listOf("c1"), catalog.getAll().map { it.key })

        val meta = db.metaCacheDao()
        meta.upsert(metaRow("tt1", fetchedAt = 10))
        meta.upsert(metaRow("tt2", fetchedAt = 20))
        // Same type and id as the first upsert, so this replaces that row: the count below is 2,
        // not 3.
        meta.upsert(metaRow("tt1", fetchedAt = 30, name = "Renamed"))
        assertEquals("Renamed", meta.get("movie", "tt1")?.name)
        assertEquals(2, meta.count())
        // tt1's fetchedAt is now 30 and tt2's is 20, so tt2 is the oldest and is the one evicted;
        // this also shows the replacing upsert updated fetchedAt.
        assertEquals(1, meta.evictOldest(1))
        assertNull(meta.get("movie", "tt2"))

        val subtitles = db.subtitleCacheDao()
        subtitles.upsert(SubtitleCache("movie:tt1", "[{\"lang\":\"en\"}]", 5))
        assertEquals("[{\"lang\":\"en\"}]", subtitles.getByKey("movie:tt1")?.itemsJson)
        subtitles.clearAll()
        assertNull(subtitles.getByKey("movie:tt1"))
    }

    @Test
    fun libraryRowsAndProfilesAreKeptPerProfile() = runBlocking {
        val profiles = db.profileDao()
        profiles.upsert(ProfileRow(Profiles.DEFAULT_ID, Profiles.DEFAULT_NAME, Profiles.DEFAULT_AVATAR, true, 1))
        profiles.upsert(ProfileRow("kid", "Kid", "cat", false, 2))
        assertEquals(listOf(Profiles.DEFAULT_ID, "kid"), profiles.observeAll().first().map { it.id })
        // Every default flag is cleared before kid is marked, so exactly one row is flagged when
        // getDefault reads it.
        profiles.clearDefaults()
        profiles.markDefault("kid")
        assertEquals("kid", profiles.getDefault()?.id)

        // Rows written under each profile, with CurrentProfile deciding the default profileId.
        for ((profile, key) in listOf(Profiles.DEFAULT_ID to "movie:tt1", "kid" to "movie:tt2")) {
            CurrentProfile.id = profile
            // No profileId is passed to these constructors, so the row takes the profile that is
            // current on this pass of the loop.
            db.watchlistDao().upsert(WatchlistItem(key, "a", "movie", key.substringAfter(':'), key, null, 1))
            db.favoriteDao().upsert(FavoriteItem(key, "a", "movie", key.substringAfter(':'), key, null, 1))
            db.titleStatusDao().upsert(TitleStatusItem(key, "a", "movie", key.substringAfter(':'), key, null, "watching", 1))
            db.watchedDao().upsert(WatchedRecord(key, 1))
            db.playbackDao().upsert(PlaybackState(key, key, null, key, "https://s.example/$key", 60_000, 120_000, updatedAt = 1))
        }
        CurrentProfile.id = Profiles.DEFAULT_ID
        // With no profile argument the reads use CurrentProfile, and an explicit id reads another
        // profile's rows, as the next lines do for kid.
        assertEquals(listOf("movie:tt1"), db.watchlistDao().getAll().map { it.key })
        assertEquals(listOf("movie:tt2"), db.watchlistDao().observeAll("kid").first().map { it.key })
        // The row exists, but under kid, so a lookup under the default profile finds nothing.
        assertNull(db.watchlistDao().getByKey("movie:tt2"))
        assertEquals(listOf("movie:tt2"), db.favoriteDao().getAll("kid").map { it.key })
        assertEquals("watching", db.titleStatusDao().getByKey("movie:tt1")?.status)
        assertEquals(listOf("movie:tt2"), db.watchedDao().observeKeys("kid").first())
        assertEquals(60_000L, db.playbackDao().getByKey("movie:tt1")?.positionMs)
        assertNull(db.playbackDao().getByKey("movie:tt1", "kid"))

        // The same title saved under the kid's profile leaves the default profile's rows as they were.
        CurrentProfile.id = "kid"
        // Same key that the default profile already has. These upserts must add kid's rows next to
        // it, not replace it, which the checks below rely on.
        db.watchlistDao().upsert(WatchlistItem("movie:tt1", "a", "movie", "tt1", "Kid's", null, 2))
        db.favoriteDao().upsert(FavoriteItem("movie:tt1", "a", "movie", "tt1", "Kid's", null, 2))
        db.titleStatusDao().upsert(TitleStatusItem("movie:tt1", "a", "movie", "tt1", "Kid's", null, "dropped", 2))
        db.watchedDao().upsert(WatchedRecord("movie:tt1", 2))
        db.playbackDao().upsert(PlaybackState("movie:tt1", "Kid's", null, "tt1", "https://s.example/kid", 5_000, 120_000, updatedAt = 2))
        CurrentProfile.id = Profiles.DEFAULT_ID
        // Still the default row's name (its key), not "Kid's"; likewise watchedAt stays [1] and
        // the position stays 60_000.
        assertEquals("movie:tt1", db.watchlistDao().getByKey("movie:tt1")?.name)
        assertEquals("movie:tt1", db.favoriteDao().getByKey("movie:tt1")?.name)
        assertEquals("watching", db.titleStatusDao().getByKey("movie:tt1")?.status)
        assertEquals(listOf(1L), db.watchedDao().getAll().map { it.watchedAt })
        assertEquals(60_000L, db.playbackDao().getByKey("movie:tt1")?.positionMs)

        // Deleting a profile's rows leaves the other profile's rows in place.
        db.watchlistDao().deleteForProfile("kid")
        db.favoriteDao().deleteForProfile("kid")
        db.titleStatusDao().deleteForProfile("kid")
        db.watchedDao().deleteForProfile("kid")
        db.playbackDao().deleteForProfile("kid")
        profiles.deleteById("kid")
        // observeRecent for the deleted profile emits an empty list, while the default profile's
        // single rows remain in every table.
        assertTrue(db.playbackDao().observeRecent("kid").first().isEmpty())
        assertEquals(1, db.watchedDao().getAll().size)
        assertEquals(1, db.favoriteDao().getAll().size)
        assertEquals(1, db.titleStatusDao().getAll().size)
        assertEquals(listOf(Profiles.DEFAULT_ID), profiles.getAll().map { it.id })
    }

    @Test
    fun customListsCascadeToTheirItems() = runBlocking {
        val lists = db.customListDao()
        lists.upsertList(CustomList("l1", "Weekend", 1))
        lists.upsertList(CustomList("l2", "Kid picks", 2, profileId = "kid"))
        lists.addItem(CustomListItem("l1", "a:movie:tt1", "a", "movie", "tt1", "One", null, 1))
        // The first item repeats l1's existing key, with a later addedAt (9) and another name. The
        // checks below show the existing "One" row was kept: it is still last in l1, where the
        // newest item comes first.
        lists.insertItems(
            listOf(
                CustomListItem("l1", "a:movie:tt1", "a", "movie", "tt1", "Duplicate", null, 9),
                CustomListItem("l1", "a:series:tt2", "a", "series", "tt2", "Two", null, 2),
                CustomListItem("l2", "a:movie:tt1", "a", "movie", "tt1", "One", null, 3, profileId = "kid"),
            ),
        )
        assertEquals(listOf("l1"), lists.getLists().map { it.id })
        assertEquals(listOf("l2"), lists.observeLists("kid").first().map { it.id })
        // With no profile argument only the default profile's items come back, series (addedAt 2)
        // before movie (addedAt 1); kid's l2 item is left out.
        assertEquals(listOf("a:series:tt2", "a:movie:tt1"), lists.getAllItems().map { it.itemKey })
        assertEquals("One", lists.observeItems("l1").first().last().name)
        // Only l1, although kid's l2 also holds tt1, because the query is limited to the current
        // profile.
        assertEquals(listOf("l1"), lists.observeListsContainingMeta("movie", "tt1").first())
        lists.renameList("l1", "Weekend films")
        assertEquals("Weekend films", lists.getList("l1")?.name)
        lists.removeItemByMeta("l1", "series", "tt2")
        assertEquals(1, lists.observeItemCount("l1").first())

        lists.deleteList("l1")
        assertNull(lists.getList("l1"))
        // The count drops to 0 once the list is deleted, so its remaining item went with it, while
        // kid's l2 item is still there.
        assertEquals(0, lists.observeItemCount("l1").first())
        assertEquals(1, lists.getAllItems("kid").size)

        // A list id that two profiles share: the current profile's count, rename and delete leave the kid's list.
        lists.upsertList(CustomList("l3", "Kid's", 3, profileId = "kid"))
        lists.addItem(CustomListItem("l3", "a:movie:tt2", "a", "movie", "tt2", "Two", null, 4, profileId = "kid"))
        // Same id l3 as kid's list but under the current profile, so both lists exist side by
        // side.
        lists.upsertList(CustomList("l3", "Mine", 4))
        lists.addItem(CustomListItem("l3", "a:movie:tt1", "a", "movie", "tt1", "One", null, 5))
        assertEquals(listOf("One"), lists.observeItems("l3").first().map { it.name })
        assertEquals(1, lists.observeItemCount("l3").first())
        lists.renameList("l3", "Mine too")
        lists.deleteItemsByList("l3")
        lists.deleteList("l3")
        assertEquals("Kid's", lists.observeLists("kid").first().first { it.id == "l3" }.name)
        // kid's l2 item and kid's l3 item, both left in place by the current profile's deletes.
        assertEquals(2, lists.getAllItems("kid").size)
        // The kid's item added to and removed from the current profile's l3 stays in the kid's l3.
        lists.upsertList(CustomList("l3", "Mine", 6))
        lists.addItem(CustomListItem("l3", "a:movie:tt2", "a", "movie", "tt2", "Two", null, 6))
        // Removes only the current profile's copy of the key; kid's l3 still holds the same item
        // key.
        lists.removeItem("l3", "a:movie:tt2")
        assertEquals(listOf("a:movie:tt2"), lists.observeItems("l3", "kid").first().map { it.itemKey })
    }

    @Test
    fun aVersion43DatabaseUpgradesWithItsRows() = runBlocking {
        db.close()
        app.deleteDatabase(DB_NAME)
        // Room's exported schema file for version 43; the relative path is resolved against the
        // test process's working directory.
        val schema = JSONObject(File("schemas/${AppDatabase::class.java.name}/43.json").readText()).getJSONObject("database")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DB_NAME), null).use { old ->
            val entities = schema.getJSONArray("entities")
            for (i in 0 until entities.length()) {
                val entity = entities.getJSONObject(i)
                val indices = entity.optJSONArray("indices") ?: JSONArray()
                val sql = listOf(entity.getString("createSql")) + (0 until indices.length()).map { indices.getJSONObject(it).getString("createSql") }
                // Room writes the table name as a ${TABLE_NAME} placeholder in its createSql, so
                // it is filled in before each table and index statement runs.
                sql.forEach { old.execSQL(it.replace("\${TABLE_NAME}", entity.getString("tableName"))) }
            }
            val setup = schema.getJSONArray("setupQueries")
            // The setup queries create Room's master table and its identity hash; without them
            // Room would not accept the file as a version 43 database built by Room.
            for (i in 0 until setup.length()) old.execSQL(setup.getString(i))
            // Positional VALUES, so the nine values must follow the version 43 watchlist column
            // order.
            old.execSQL("INSERT INTO watchlist VALUES ('movie:tt1', 'a', 'movie', 'tt1', 'Kept', NULL, 1, NULL, '${Profiles.DEFAULT_ID}')")
            // Sets SQLite's user_version, which is what tells Room to migrate from 43 when open()
            // runs next.
            old.version = 43
        }
        open()
        assertEquals("Kept", db.watchlistDao().getByKey("movie:tt1")?.name)
    }

    @Test
    fun downloadsMoveThroughTheirStates() = runBlocking {
        val downloads = db.downloadDao()
        downloads.upsert(DownloadItem("d1", "https://s.example/one.mp4", "One", "one.mp4", "/dl/one.mp4", createdAt = 1))
        downloads.upsert(DownloadItem("d2", "https://s.example/two.mp4", "Two", "two.mp4", "/dl/two.mp4", createdAt = 2))
        // Both new rows count as active at first, listed d1 then d2.
        assertEquals(listOf("d1", "d2"), downloads.getActive().map { it.id })
        downloads.updateProgress("d1", 1_024, "DOWNLOADING")
        // downloadedBytes stays at the 1_024 set by updateProgress, as checked below.
        downloads.markCompleted("d1", 50)
        downloads.updateStatus("d2", "FAILED", "timeout")
        downloads.updatePoster("d1", "https://img.example/p.jpg", "/dl/p.jpg")
        val done = downloads.getById("d1")
        assertEquals("COMPLETED", done?.status)
        assertEquals(1_024L, done?.downloadedBytes)
        assertEquals("/dl/p.jpg", done?.posterPath)
        assertEquals("timeout", downloads.getByUrl("https://s.example/two.mp4")?.error)
        // A row marked COMPLETED or FAILED is no longer active.
        assertTrue(downloads.getActive().isEmpty())
        // Newest createdAt first: d2 (2) before d1 (1).
        assertEquals(listOf("d2", "d1"), downloads.observeAll().first().map { it.id })
        downloads.deleteById("d2")
        assertEquals(listOf("d1"), downloads.getAll().map { it.id })
    }

    /**
     * Only id, sortOrder and addedAt vary, and the base URL is derived from the id, so the
     * ordering checks depend on these two numbers alone.
     */
    private fun addon(id: String, sortOrder: Int, addedAt: Long) = InstalledAddon(
        id = id, name = id, version = "1.0.0", description = "", baseUrl = "https://$id.example",
        types = "movie,series", sortOrder = sortOrder, addedAt = addedAt,
    )

    /**
     * Only key, addon, base URL and items vary, which are the fields the catalog deletes and
     * prunes select on.
     */
    private fun catalogRow(key: String, addonId: String, baseUrl: String, items: String) =
        CatalogCache(key, addonId, addonId, baseUrl, "movie", key, key, items, 1)

    /**
     * The name defaults to the id, so the rename check is the only place it differs.
     */
    private fun metaRow(id: String, fetchedAt: Long, name: String = id) =
        MetaCacheEntry("movie", id, name, null, null, null, null, "[]", fetchedAt, null, null)

    private companion object {
        // The same file name the app uses, so the tests open the same path and not a separate test
        // database.
        const val DB_NAME = "pulse-stream.db"
    }
}
