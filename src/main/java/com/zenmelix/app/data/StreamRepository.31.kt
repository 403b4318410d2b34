package com.zenmelix.app.data

import android.content.Context
import android.util.Base64
import androidx.room.withTransaction
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.CustomList
import com.zenmelix.app.data.db.CustomListItem
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.db.WatchlistDao
import com.zenmelix.app.data.db.WatchlistItem
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class StreamRepository(context: Context) {

    @Volatile
    private var trailersCache: Pair<Long, Pair<List<TrailerItem>, List<TrailerItem>>>? = null

    @Volatile
    private var tvRowsMemoryCache: Pair<Long, List<CatalogRow>>? = null

    private val db: AppDatabase = DatabaseProvider.get(context)

    val settings = SettingsStore(context.applicationContext)

    private val addons: Flow<List<InstalledAddon>> = db.installedAddonDao().observeAll()

    private val watchlist: Flow<List<WatchlistItem>> = db.watchlistDao().observeAll()

    @Volatile
    private var catalogCache: List<CachedMeta> = emptyList()

    /**
     * Concurrent map, so manifest lookups from several coroutines can read and write it without
     * external locking.
     */
    private val manifestCache = ConcurrentHashMap<String, Pair<Long, AddonManifest>>()

    /**
     * Preview only parses and counts, without writing anything; a missing section counts as 0.
     */
    fun previewBackupJson(json: String): Result<BackupPreview> = try {
        val backup = parseBackup(json)
        Result.success(
            BackupPreview(
                backup.version,
                backup.addons?.size ?: 0,
                backup.watchlist?.size ?: 0,
                backup.playback?.size ?: 0,
                backup.lists?.size ?: 0,
                backup.listItems?.size ?: 0
            )
        )
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun importBackupJson(json: String): Result<Unit> = try {
            // Parsing runs before any write, so malformed JSON fails without touching preferences
            // or the database.
            val backup = parseBackup(json)
            withContext(Dispatchers.IO) {
            // Snapshot preferences so a failed import can restore them before rethrowing.
            val previousPrefs = settings.exportAllPrefs().toMutableMap()
            try {
                db.withTransaction {
                    // Preferences are written inside the transaction block but are not part of it;
                    // the catch blocks below handle their rollback.
                    settings.importAllPrefs(emptyMap())
                        settings.normalizeAfterRestore()
                        // Addons
                        backup.addons?.forEach { a ->
                            db.installedAddonDao().insert(
                                InstalledAddon(
                                    manifestUrl = a.manifestUrl,
                                    transportUrl = a.transportUrl,
                                    id = a.id,
                                    name = a.name,
                                    description = a.description,
                                    version = a.version,
                                    logoUrl = a.logoUrl,
                                    resources = a.resources,
                                    catalogs = a.catalogs,
                                    types = a.types
                                )
                            )
                        }
                        backup.watchlist?.forEach { w ->
                            db.watchlistDao().upsert(
                                WatchlistItem(
                                    type = w.type,
                                    imdbId = w.imdbId,
                                    name = w.name,
                                    posterUrl = w.posterUrl,
                                    year = w.year,
                                    genre = w.genre,
                                    rating = w.rating,
                                    kind = w.kind,
                                    addedAt = w.addedAt
                                )
                            )
                        }
                        // Restore Plavio status overrides before favorites.
                        backup.plavioStatuses?.forEach { s ->
                            db.watchlistDao().upsertTitleStatus(
                                WatchlistDao.TitleStatus(
                                    type = s.type,
                                    imdbId = s.imdbId,
                                    status = s.status,
                                    updatedAt = s.updatedAt
                                )
                            )
                        }
                        // Favorites (separate from watchlist)
                        backup.favorites?.forEach { f ->
                            db.watchlistDao().insertFavoriteRawWithTimestamp(
                                WatchlistItem(
                                    type = f.type,
                                    imdbId = f.imdbId,
                                    name = f.name,
                                    posterUrl = f.posterUrl,
                                    year = f.year,
                                    genre = f.genre,
                                    rating = f.rating,
                                    listId = LibraryListIds.WATCHLIST,
                                    kind = "Favorite",
                                    addedAt = f.addedAt
                                )
                            )
                        }
                        // These run after all watchlist, status and favorite rows are written so
                        // they also cover the restored rows, and inside the transaction so a
                        // failure here rolls everything back.
                        db.watchlistDao().migrateLegacyPlavioSourceIds()
                        db.watchlistDao().normalizeFavoriteStorage()
                        db.watchlistDao().deleteFavoriteTombstone(LibraryListIds.FAVORITES)
                        // Playback
                        backup.playback?.forEach { p ->
                            db.playbackDao().upsert(
                                PlaybackState(
                                    videoId = p.videoId, type = p.type,
                                    positionMs = p.positionMs, durationMs = p.durationMs,
                                    completed = p.completed,
                                    streamTitle = p.streamTitle, streamUrl = p.streamUrl,
                                    updatedAt = p.updatedAt
                                )
                            )
                        }
                        // Custom lists get new IDs; items are attached through the remapped list IDs.
                        val listIdMap = mutableMapOf<Long, Long>()
                        backup.lists?.forEach { l ->
                            val oldId = l.id
                            // The new id is assigned by the database, which is why items cannot
                            // reuse the ids from the backup.
                            val newId = db.customListDao().insert(
                                CustomList(name = l.name, createdAt = l.createdAt, updatedAt = l.updatedAt)
                            )
                            // Only positive backup list ids are remapped; items pointing at any
                            // other id find no entry below.
                            if (oldId > 0L) listIdMap[oldId] = newId
                        }
                        backup.listItems?.forEach { i ->
                            val targetListId = listIdMap[i.listId]
                            db.customListDao().addItem(
                                CustomListItem(
                                    listId = targetListId ?: 0L,
                                    type = i.type, imdbId = i.imdbId, name = i.name,
                                    posterUrl = i.posterUrl, year = i.year, genre = i.genre,
                                    rating = i.rating, addedAt = i.addedAt, position = i.position
                                )
                            )
                        }
                        // The delete only runs when the count shows orphaned items exist.
                        db.customListDao().orphanedItemCount().takeIf { it > 0 }?.let {
                            db.customListDao().deleteOrphanedItems()
                        }
                }
            } catch (e: CancellationException) {
                // Room rolls back only database writes, so the preference snapshot is put back by
                // hand before the cancellation propagates.
                settings.importAllPrefs(previousPrefs)
                throw e
            } catch (e: Exception) {
                // Same manual preference restore for ordinary failures; the database part is
                // already rolled back by the transaction.
                settings.importAllPrefs(previousPrefs)
                throw e
            }

            // The profile photo is restored after the transaction; if this optional
            // write fails, the rest of the backup remains imported.
            backup.profilePhotoBase64?.let { encoded ->
                runCatching { settings.writeProfilePhoto(Base64.decode(encoded, Base64.DEFAULT)) }
            }
            // Addon URLs are restored after the transaction, and a failure here is swallowed,
            // leaving the committed import in place.
            backup.addonUrls?.let { runCatching { restorePortableAddonUrls(it) } }

            // Caches are dropped only after a successful import, so the next read is built from
            // the restored data.
            manifestCache.clear()
            catalogCache = emptyList()
            trailersCache = null
            tvRowsMemoryCache = null
            Result.success(Unit)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown instead of becoming a failed Result, so the caller's
            // coroutine still sees it.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * Every section key is present with an empty value, so the output has the same shape as a
     * populated backup.
     */
    fun emptyBackupJson(): Result<String> = try {
        Result.success(JSONObject().apply {
            put("format", "plavio-backup")
            put("version", 2)
            put("exportedAt", System.currentTimeMillis())
            put("appVersion", "0.14.12")
            put("coverage", "settings,addons,watchlist,favorites,plavioStatuses,playback,customLists; downloads excluded")
            put("settings", JSONObject())
            put("addons", JSONArray()); put("watchlist", JSONArray()); put("favorites", JSONArray())
            put("plavioStatuses", JSONArray())
            put("playback", JSONArray()); put("customLists", JSONArray()); put("customListItems", JSONArray())
        }.toString())
    } catch (e: Exception) {
        Result.failure(e)
    }

    companion object
}
