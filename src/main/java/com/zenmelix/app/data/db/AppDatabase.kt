/*
 * Declares the Room database that holds thirteen entity tables at schema version 44 and exposes
 * twelve DAOs. The custom list tables share one DAO. Room generates the class body and every DAO
 * getter. A database from an older version upgrades through a chain of auto-migrations, each
 * moving one version forward. A version-1 file therefore runs all 43 steps to reach 44.
 */
package com.zenmelix.app.data.db

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Raising version needs a matching AutoMigration entry from the previous number, plus exported
 * schemas for both versions, or Room cannot build the migration. From 35→36 onward, each step
 * names a spec class. Room uses these for changes it cannot infer from the schema diff alone, such
 * as renamed or deleted tables and columns. Removing an entity from the list drops its table at
 * the next migration.
 */
@Database(
    entities = [InstalledAddon::class, CatalogCache::class, MetaCacheEntry::class, WatchlistItem::class, FavoriteItem::class, PlaybackState::class, WatchedRecord::class, SubtitleCache::class, DownloadItem::class, CustomList::class, CustomListItem::class, TitleStatusItem::class, ProfileRow::class],
    version = 44,
    autoMigrations = [
        AutoMigration(from = 1, to = 2),
        AutoMigration(from = 2, to = 3),
        AutoMigration(from = 3, to = 4),
        AutoMigration(from = 4, to = 5),
        AutoMigration(from = 5, to = 6),
        AutoMigration(from = 6, to = 7),
        AutoMigration(from = 7, to = 8),
        AutoMigration(from = 8, to = 9),
        AutoMigration(from = 9, to = 10),
        AutoMigration(from = 10, to = 11),
        AutoMigration(from = 11, to = 12),
        AutoMigration(from = 12, to = 13),
        AutoMigration(from = 13, to = 14),
        AutoMigration(from = 14, to = 15),
        AutoMigration(from = 15, to = 16),
        AutoMigration(from = 16, to = 17),
        AutoMigration(from = 17, to = 18),
        AutoMigration(from = 18, to = 19),
        AutoMigration(from = 19, to = 20),
        AutoMigration(from = 20, to = 21),
        AutoMigration(from = 21, to = 22),
        AutoMigration(from = 22, to = 23),
        AutoMigration(from = 23, to = 24),
        AutoMigration(from = 24, to = 25),
        AutoMigration(from = 25, to = 26),
        AutoMigration(from = 26, to = 27),
        AutoMigration(from = 27, to = 28),
        AutoMigration(from = 28, to = 29),
        AutoMigration(from = 29, to = 30),
        AutoMigration(from = 30, to = 31),
        AutoMigration(from = 31, to = 32),
        AutoMigration(from = 32, to = 33),
        AutoMigration(from = 33, to = 34),
        AutoMigration(from = 34, to = 35),
        AutoMigration(from = 35, to = 36, spec = AutoMigrationTo36::class),
        AutoMigration(from = 36, to = 37, spec = AutoMigrationTo37::class),
        AutoMigration(from = 37, to = 38, spec = AutoMigrationTo38::class),
        AutoMigration(from = 38, to = 39, spec = AutoMigrationTo39::class),
        AutoMigration(from = 39, to = 40, spec = AutoMigrationTo40::class),
        AutoMigration(from = 40, to = 41, spec = AutoMigrationTo41::class),
        AutoMigration(from = 41, to = 42, spec = AutoMigrationTo42::class),
        AutoMigration(from = 42, to = 43, spec = AutoMigrationTo43::class),
        AutoMigration(from = 43, to = 44, spec = AutoMigrationTo44::class),
    ]
)
/**
 * Room supplies the concrete subclass. Call sites get instances from Room's builder, not by
 * constructing this class directly.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun addonDao(): AddonDao
    abstract fun catalogCacheDao(): CatalogCacheDao
    abstract fun metaCacheDao(): MetaCacheDao
    abstract fun watchlistDao(): WatchlistDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun playbackDao(): PlaybackDao
    abstract fun watchedDao(): WatchedDao
    abstract fun subtitleCacheDao(): SubtitleCacheDao
    abstract fun downloadDao(): DownloadDao
    // Serves both custom_lists and custom_list_items, since CustomList and CustomListItem have no
    // separate DAOs.
    abstract fun customListDao(): CustomListDao
    abstract fun titleStatusDao(): TitleStatusDao

    // Reads and writes the table behind ProfileRow, the thirteenth entity.
    abstract fun profileDao(): ProfileDao
}
