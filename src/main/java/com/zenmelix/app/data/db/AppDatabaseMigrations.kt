/*
 * Room schema migrations for the app's SQLite database, each a Migration object that moves the
 * schema from one version number to the next by running raw SQL on the SupportSQLiteDatabase it is
 * given. Most steps add columns to existing tables or create new ones, and give NOT NULL columns a
 * default so that existing rows stay valid. The steps from 8 to 11 all call
 * rebuildCustomListTables, which uses copyTable and tableColumns to rebuild the two custom list
 * tables from whatever columns they currently have. The 18 to 19 step adds profiles and rebuilds
 * the per-user tables so their rows are keyed by profile.
 */
package com.zenmelix.app.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite only accepts an added NOT NULL column when it has a non-null default, and every
        // existing addon row receives 'catalog,meta,stream' as its resources value.
        db.execSQL("ALTER TABLE addons ADD COLUMN resources TEXT NOT NULL DEFAULT 'catalog,meta,stream'")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS lets each CREATE succeed even when a table of that name is already
        // present, leaving that table untouched.
        db.execSQL("""CREATE TABLE IF NOT EXISTS catalog_cache (
                `key` TEXT NOT NULL PRIMARY KEY,
                addonId TEXT NOT NULL,
                addonName TEXT NOT NULL,
                baseUrl TEXT NOT NULL,
                type TEXT NOT NULL,
                catalogId TEXT NOT NULL,
                catalogName TEXT NOT NULL,
                itemsJson TEXT NOT NULL,
                fetchedAt INTEGER NOT NULL
            )""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS watchlist (
                `key` TEXT NOT NULL PRIMARY KEY,
                addonId TEXT NOT NULL,
                type TEXT NOT NULL,
                metaId TEXT NOT NULL,
                name TEXT NOT NULL,
                poster TEXT,
                addedAt INTEGER NOT NULL
            )""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS subtitle_cache (
                `key` TEXT NOT NULL PRIMARY KEY,
                itemsJson TEXT NOT NULL,
                fetchedAt INTEGER NOT NULL
            )""")
        // Existing addons get preinstalled = 0; imdbId below is nullable, so it needs no default,
        // while season and episode start at 0 for existing playback rows.
        db.execSQL("ALTER TABLE addons ADD COLUMN preinstalled INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE playback ADD COLUMN imdbId TEXT")
        db.execSQL("ALTER TABLE playback ADD COLUMN season INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE playback ADD COLUMN episode INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing addons come out enabled (1) and not configurable (0).
        db.execSQL("ALTER TABLE addons ADD COLUMN enabled INTEGER NOT NULL DEFAULT 1")
        db.execSQL("ALTER TABLE addons ADD COLUMN configurable INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The default of 1 keeps every already installed addon on the home screen after upgrading.
        db.execSQL("ALTER TABLE addons ADD COLUMN showOnHome INTEGER NOT NULL DEFAULT 1")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // A NOT NULL text column needs a default value for rows that already exist, so one is
        // given here.
        db.execSQL("ALTER TABLE addons ADD COLUMN logoUrl TEXT NOT NULL DEFAULT ''")
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Every existing addon gets sortOrder 0 and starred 0, so they all tie on sortOrder until
        // it is set.
        db.execSQL("ALTER TABLE addons ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE addons ADD COLUMN starred INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // A new download row may omit totalBytes, downloadedBytes, status and headersJson; the
        // defaults fill them, with headersJson set to an empty JSON object and status to 'QUEUED'.
        db.execSQL("""CREATE TABLE IF NOT EXISTS downloads (
                id TEXT NOT NULL PRIMARY KEY,
                url TEXT NOT NULL,
                title TEXT NOT NULL,
                fileName TEXT NOT NULL,
                filePath TEXT NOT NULL,
                totalBytes INTEGER NOT NULL DEFAULT -1,
                downloadedBytes INTEGER NOT NULL DEFAULT 0,
                status TEXT NOT NULL DEFAULT 'QUEUED',
                error TEXT,
                headersJson TEXT NOT NULL DEFAULT '{}',
                createdAt INTEGER NOT NULL,
                completedAt INTEGER
            )""")
    }
}

val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The 8→9, 9→10 and 10→11 steps run the same rebuild; copyTable reads the live column set
        // each time, so each run copies whatever layout it finds into the fixed layout.
        rebuildCustomListTables(db)
    }
}

val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        rebuildCustomListTables(db)
    }
}

val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        rebuildCustomListTables(db)
    }
}

/**
 * Nullable logo columns are added to five tables; custom_list_items must exist by now, and the
 * rebuild in the earlier steps creates it.
 */
val MIGRATION_14_15 = object : Migration(14, 15) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE playback ADD COLUMN streamAddonId TEXT")
        db.execSQL("ALTER TABLE playback ADD COLUMN streamName TEXT")
        db.execSQL("ALTER TABLE playback ADD COLUMN streamTitle TEXT")
        db.execSQL("ALTER TABLE playback ADD COLUMN streamQuality TEXT")
        db.execSQL("ALTER TABLE playback ADD COLUMN logo TEXT")
        db.execSQL("ALTER TABLE watchlist ADD COLUMN logo TEXT")
        db.execSQL("ALTER TABLE favorites ADD COLUMN logo TEXT")
        db.execSQL("ALTER TABLE title_statuses ADD COLUMN logo TEXT")
        db.execSQL("ALTER TABLE custom_list_items ADD COLUMN logo TEXT")
    }
}

val MIGRATION_15_16 = object : Migration(15, 16) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE playback ADD COLUMN episodeIdsJson TEXT")
        db.execSQL("ALTER TABLE playback ADD COLUMN remoteProgressPct INTEGER")
        db.execSQL("ALTER TABLE playback ADD COLUMN importSource TEXT")
    }
}

/**
 * Room picks migrations by their start and end versions, so this step being declared after 15→16
 * does not change the order in which they run.
 */
val MIGRATION_13_14 = object : Migration(13, 14) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE playback ADD COLUMN seriesName TEXT")
        db.execSQL("ALTER TABLE playback ADD COLUMN episodeTitle TEXT")
        db.execSQL("ALTER TABLE playback ADD COLUMN metaId TEXT")
    }
}

val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // watched holds one row per key, with the time it was marked; a second row with the same
        // key breaks the primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS watched (`key` TEXT NOT NULL, watchedAt INTEGER NOT NULL, PRIMARY KEY(`key`))")
    }
}

val MIGRATION_12_13 = object : Migration(12, 13) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // favorites uses the same layout as watchlist; title_statuses adds a status text and
        // updatedAt in place of addedAt.
        db.execSQL("""CREATE TABLE IF NOT EXISTS favorites (
                `key` TEXT NOT NULL PRIMARY KEY,
                addonId TEXT NOT NULL,
                type TEXT NOT NULL,
                metaId TEXT NOT NULL,
                name TEXT NOT NULL,
                poster TEXT,
                addedAt INTEGER NOT NULL
            )""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS title_statuses (
                `key` TEXT NOT NULL PRIMARY KEY,
                addonId TEXT NOT NULL,
                type TEXT NOT NULL,
                metaId TEXT NOT NULL,
                name TEXT NOT NULL,
                poster TEXT,
                status TEXT NOT NULL,
                updatedAt INTEGER NOT NULL
            )""")
    }
}

val MIGRATION_16_17 = object : Migration(16, 17) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE downloads ADD COLUMN posterUrl TEXT")
        db.execSQL("ALTER TABLE downloads ADD COLUMN posterPath TEXT")
    }
}

val MIGRATION_17_18 = object : Migration(17, 18) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The primary key is the pair (type, metaId), so one metaId can be cached once for each
        // type.
        db.execSQL("""CREATE TABLE IF NOT EXISTS meta_cache (
                `type` TEXT NOT NULL,
                `metaId` TEXT NOT NULL,
                `name` TEXT NOT NULL,
                `poster` TEXT,
                `background` TEXT,
                `logo` TEXT,
                `imdbRating` TEXT,
                `videosJson` TEXT NOT NULL,
                `fetchedAt` INTEGER NOT NULL,
                `servedByAddonId` TEXT,
                `extraJson` TEXT,
                PRIMARY KEY(`type`, `metaId`)
            )""")
    }
}

val MIGRATION_18_19 = object : Migration(18, 19) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // profiles must exist before the tables below start pointing their rows at a profile id.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `profiles` (
                `id` TEXT NOT NULL,
                `name` TEXT NOT NULL,
                `avatarKey` TEXT NOT NULL,
                `isDefault` INTEGER NOT NULL,
                `createdAt` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )""",
        )
        // The default profile is seeded with the time of migration as createdAt; OR IGNORE keeps
        // an existing row that already has the id 'profile_default'.
        db.execSQL(
            "INSERT OR IGNORE INTO `profiles` (`id`, `name`, `avatarKey`, `isDefault`, `createdAt`) " +
                "VALUES ('profile_default', 'Profile 1', 'man_glasses', 1, ${System.currentTimeMillis()})",
        )

        // watchlist
        db.execSQL("ALTER TABLE `watchlist` RENAME TO `watchlist_v18`")
        // SQLite cannot change a primary key through ALTER TABLE, so each table is renamed,
        // recreated with the key (profileId, key), filled from the renamed copy and then dropped.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `watchlist` (
                `key` TEXT NOT NULL,
                `addonId` TEXT NOT NULL,
                `type` TEXT NOT NULL,
                `metaId` TEXT NOT NULL,
                `name` TEXT NOT NULL,
                `poster` TEXT,
                `addedAt` INTEGER NOT NULL,
                `logo` TEXT,
                `profileId` TEXT NOT NULL DEFAULT 'profile_default',
                PRIMARY KEY(`profileId`, `key`)
            )""",
        )
        // Every old row is assigned 'profile_default'; old keys were unique, so they stay unique
        // under the new composite key.
        db.execSQL(
            "INSERT INTO `watchlist` (`key`, `addonId`, `type`, `metaId`, `name`, `poster`, `addedAt`, `logo`, `profileId`) " +
                "SELECT `key`, `addonId`, `type`, `metaId`, `name`, `poster`, `addedAt`, `logo`, 'profile_default' " +
                "FROM `watchlist_v18`",
        )
        // The renamed copy is dropped only after its rows have been inserted into the new table.
        db.execSQL("DROP TABLE `watchlist_v18`")

        // favorites
        db.execSQL("ALTER TABLE `favorites` RENAME TO `favorites_v18`")
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `favorites` (
                `key` TEXT NOT NULL,
                `addonId` TEXT NOT NULL,
                `type` TEXT NOT NULL,
                `metaId` TEXT NOT NULL,
                `name` TEXT NOT NULL,
                `poster` TEXT,
                `addedAt` INTEGER NOT NULL,
                `logo` TEXT,
                `profileId` TEXT NOT NULL DEFAULT 'profile_default',
                PRIMARY KEY(`profileId`, `key`)
            )""",
        )
        db.execSQL(
            "INSERT INTO `favorites` (`key`, `addonId`, `type`, `metaId`, `name`, `poster`, `addedAt`, `logo`, `profileId`) " +
                "SELECT `key`, `addonId`, `type`, `metaId`, `name`, `poster`, `addedAt`, `logo`, 'profile_default' " +
                "FROM `favorites_v18`",
        )
        db.execSQL("DROP TABLE `favorites_v18`")

        // title_statuses
        db.execSQL("ALTER TABLE `title_statuses` RENAME TO `title_statuses_v18`")
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `title_statuses` (
                `key` TEXT NOT NULL,
                `addonId` TEXT NOT NULL,
                `type` TEXT NOT NULL,
                `metaId` TEXT NOT NULL,
                `name` TEXT NOT NULL,
                `poster` TEXT,
                `status` TEXT NOT NULL,
                `updatedAt` INTEGER NOT NULL,
                `logo` TEXT,
                `profileId` TEXT NOT NULL DEFAULT 'profile_default',
                PRIMARY KEY(`profileId`, `key`)
            )""",
        )
        db.execSQL(
            "INSERT INTO `title_statuses` (`key`, `addonId`, `type`, `metaId`, `name`, `poster`, `status`, `updatedAt`, `logo`, `profileId`) " +
                "SELECT `key`, `addonId`, `type`, `metaId`, `name`, `poster`, `status`, `updatedAt`, `logo`, 'profile_default' " +
                "FROM `title_statuses_v18`",
        )
        db.execSQL("DROP TABLE `title_statuses_v18`")

        // playback
        db.execSQL("ALTER TABLE `playback` RENAME TO `playback_v18`")
        // The rebuilt playback table carries every column that earlier migrations added, so the
        // copy below can move each of them across.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `playback` (
                `key` TEXT NOT NULL,
                `title` TEXT NOT NULL,
                `poster` TEXT,
                `videoId` TEXT NOT NULL,
                `streamUrl` TEXT NOT NULL,
                `positionMs` INTEGER NOT NULL,
                `durationMs` INTEGER NOT NULL,
                `imdbId` TEXT,
                `season` INTEGER NOT NULL,
                `episode` INTEGER NOT NULL,
                `seriesName` TEXT,
                `episodeTitle` TEXT,
                `metaId` TEXT,
                `streamAddonId` TEXT,
                `streamName` TEXT,
                `streamTitle` TEXT,
                `streamQuality` TEXT,
                `logo` TEXT,
                `updatedAt` INTEGER NOT NULL,
                `episodeIdsJson` TEXT,
                `remoteProgressPct` INTEGER,
                `importSource` TEXT,
                `profileId` TEXT NOT NULL DEFAULT 'profile_default',
                PRIMARY KEY(`profileId`, `key`)
            )""",
        )
        // INSERT and SELECT match by position, so both column lists must stay in the same order;
        // profileId is the last entry in each.
        db.execSQL(
            "INSERT INTO `playback` (`key`, `title`, `poster`, `videoId`, `streamUrl`, `positionMs`, `durationMs`, " +
                "`imdbId`, `season`, `episode`, `seriesName`, `episodeTitle`, `metaId`, `streamAddonId`, `streamName`, " +
                "`streamTitle`, `streamQuality`, `logo`, `updatedAt`, `episodeIdsJson`, `remoteProgressPct`, `importSource`, `profileId`) " +
                "SELECT `key`, `title`, `poster`, `videoId`, `streamUrl`, `positionMs`, `durationMs`, `imdbId`, " +
                "`season`, `episode`, `seriesName`, `episodeTitle`, `metaId`, `streamAddonId`, `streamName`, `streamTitle`, " +
                "`streamQuality`, `logo`, `updatedAt`, `episodeIdsJson`, `remoteProgressPct`, `importSource`, 'profile_default' " +
                "FROM `playback_v18`",
        )
        db.execSQL("DROP TABLE `playback_v18`")

        // watched
        db.execSQL("ALTER TABLE `watched` RENAME TO `watched_v18`")
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `watched` (
                `key` TEXT NOT NULL,
                `watchedAt` INTEGER NOT NULL,
                `profileId` TEXT NOT NULL DEFAULT 'profile_default',
                PRIMARY KEY(`profileId`, `key`)
            )""",
        )
        db.execSQL(
            "INSERT INTO `watched` (`key`, `watchedAt`, `profileId`) " +
                "SELECT `key`, `watchedAt`, 'profile_default' FROM `watched_v18`",
        )
        // After this drop, custom_lists is not rebuilt: it only gains a profileId column with the
        // same default, and its primary key stays id alone.
        db.execSQL("DROP TABLE `watched_v18`")

        // custom_lists
        db.execSQL("ALTER TABLE `custom_lists` ADD COLUMN `profileId` TEXT NOT NULL DEFAULT 'profile_default'")
    }
}

/**
 * Defaults are SQL text placed as written into a SELECT, which is why a string default is written
 * as "''" and a missing poster as "NULL".
 */
private fun rebuildCustomListTables(db: SupportSQLiteDatabase) {
    copyTable(
        db = db,
        table = "custom_lists",
        targetColumns = listOf("id", "name", "createdAt"),
        defaults = mapOf(
            "name" to "''",
            "createdAt" to "0"
        )
    )
    copyTable(
        db = db,
        table = "custom_list_items",
        targetColumns = listOf("listId", "itemKey", "addonId", "type", "metaId", "name", "poster", "addedAt"),
        defaults = mapOf(
            "addonId" to "''",
            "type" to "''",
            "metaId" to "''",
            "name" to "''",
            "poster" to "NULL",
            "addedAt" to "0"
        )
    )
}

/**
 * Replaces a table with a fixed layout while keeping as much of its old data as can be mapped: it
 * backs up the table by renaming it, creates the new table, copies matching rows and drops the
 * backup.
 */
private fun copyTable(
    db: SupportSQLiteDatabase,
    table: String,
    targetColumns: List<String>,
    defaults: Map<String, String>
) {
    // Columns are read before the rename; an empty set means the table does not exist yet, and in
    // that case no rename or copy takes place.
    val oldColumns = tableColumns(db, table)
    val oldTable = "${table}_migration_backup"
    // Clearing any table already called by the backup name keeps the rename below from failing on
    // a name clash.
    db.execSQL("DROP TABLE IF EXISTS `$oldTable`")
    if (oldColumns.isNotEmpty()) {
        db.execSQL("ALTER TABLE `$table` RENAME TO `$oldTable`")
    }

    // Only these two table names get a CREATE statement, and both callers pass one of them.
    if (table == "custom_lists") {
        db.execSQL("CREATE TABLE `custom_lists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    } else if (table == "custom_list_items") {
        db.execSQL("CREATE TABLE `custom_list_items` (`listId` TEXT NOT NULL, `itemKey` TEXT NOT NULL, `addonId` TEXT NOT NULL, `type` TEXT NOT NULL, `metaId` TEXT NOT NULL, `name` TEXT NOT NULL, `poster` TEXT, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`listId`, `itemKey`))")
    }

    if (oldColumns.isNotEmpty()) {
        // A target column is kept if the old table has it or a default is known; for example, an
        // old custom_lists with only id and name gives id, name, createdAt, with createdAt filled
        // as 0.
        val insertColumns = targetColumns.filter { it in oldColumns || it in defaults.keys }
        // Old rows are only copied when the first two target columns can be filled.
        if (targetColumns.take(2).all { it in insertColumns }) {
            // Each column becomes either its quoted old name or its default literal, in
            // insertColumns order; an old custom_list_items without poster and addedAt gives
            // `listId`,…,`name`,NULL,0.
            val selectColumns = insertColumns.joinToString(",") { column ->
                if (column in oldColumns) "`$column`" else defaults.getValue(column)
            }
            // OR IGNORE skips a row that would repeat the new primary key or put null into a NOT
            // NULL column, instead of aborting the whole migration.
            db.execSQL("INSERT OR IGNORE INTO `$table` (${insertColumns.joinToString(",") { "`$it`" }}) SELECT $selectColumns FROM `$oldTable`")
        }
        // The backup is dropped whether or not rows were copied, so when the first two target
        // columns cannot be filled, the old rows are not kept.
        db.execSQL("DROP TABLE IF EXISTS `$oldTable`")
    }
}

/**
 * Returns the column names of the table, or an empty set when sqlite_master lists no table of that
 * name.
 */
private fun tableColumns(db: SupportSQLiteDatabase, table: String): Set<String> {
    // A nonzero row count means a table with this exact name exists; use closes the cursor once
    // the count is read.
    val exists = db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='$table'").use {
        it.count != 0
    }
    if (!exists) return emptySet()
    db.query("PRAGMA table_info(`$table`)").use { cursor ->
        val columns = mutableSetOf<String>()
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
        }
        return columns
    }
}
