package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.TitleStatusItem
import com.zenmelix.app.data.db.WatchlistItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StreamRepository(
    val db: AppDatabase,
    private val settings: SettingsStore
) {
    private val writeMutex = Mutex()

    @Volatile
    var onWatchlistChanged: (() -> Unit)? = null

    // Writes a title's status under the write mutex; "nexttowatch" is kept in the watchlist
    // instead of the status table. The listener fires only when the watchlist itself changed.
    suspend fun setPlavioStatus(
        addonId: String, type: String, metaId: String,
        name: String, poster: String?, status: String?
    ) {
        withContext(Dispatchers.IO) {
            val changed = writeMutex.withLock {
                val k = "$addonId|$type|$metaId"
                when (status) {
                    null -> {
                        // When a status row existed, the watchlist is not checked, so clearing
                        // reports no watchlist change and the listener stays silent.
                        val titleDeleted = db.titleStatusDao().getByKey(k) != null
                        db.titleStatusDao().deleteByKey(k)
                        if (titleDeleted) false
                        else db.watchlistDao().getByKey(k)?.let { db.watchlistDao().deleteByKey(k); true } ?: false
                    }
                    "nexttowatch" -> {
                        db.titleStatusDao().deleteByKey(k)
                        // An existing entry is left untouched, keeping its first timestamp, and
                        // reports no change.
                        if (db.watchlistDao().getByKey(k) == null) {
                            db.watchlistDao().upsert(
                                WatchlistItem(k, addonId, type, metaId, name, poster, System.currentTimeMillis())
                            )
                            true
                        } else false
                    }
                    else -> {
                        db.titleStatusDao().upsert(
                            TitleStatusItem(k, addonId, type, metaId, name, poster, status, System.currentTimeMillis())
                        )
                        // Setting any other status takes the title out of the watchlist, so a key
                        // ends up in at most one table.
                        db.watchlistDao().getByKey(k)?.let { db.watchlistDao().deleteByKey(k); true } ?: false
                    }
                }
            }
            // Runs after the mutex is released, still on the IO dispatcher.
            if (changed) onWatchlistChanged?.invoke()
        }
    }

    fun trackingWrites(): TrackingWrites = TrackingWrites(settings)
}
