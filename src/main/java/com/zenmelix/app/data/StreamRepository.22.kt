package com.zenmelix.app.data

import android.content.Context
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.FavoriteItem
import com.zenmelix.app.data.db.WatchlistItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StreamRepository(
    context: Context,
) {

    /**
     * Volatile so a listener assigned on another thread is seen by the IO thread that invokes it.
     */
    @Volatile
    var onWatchlistChanged: (() -> Unit)? = null

    private val db = AppDatabase.getInstance(context)

    // Serializes read-then-write toggles so concurrent calls cannot interleave.
    private val writeMutex = Mutex()

    suspend fun toggleWatchlist(
        addonId: String,
        type: String,
        metaId: String,
        name: String,
        poster: String?,
    ) = withContext(Dispatchers.IO) {
        writeMutex.withLock {
            // Addon "a", type "movie", meta "tt1" gives "a|movie|tt1".
            val key = "$addonId|$type|$metaId"
            val existing = db.watchlistDao().getByKey(key)
            if (existing != null) {
                db.watchlistDao().deleteByKey(key)
            } else {
                db.watchlistDao().upsert(
                    WatchlistItem(
                        compositeKey = key,
                        addonId = addonId,
                        type = type,
                        metaId = metaId,
                        name = name,
                        poster = poster,
                        System.currentTimeMillis(),
                    ),
                )
            }
        }
        // Runs after the lock is released, still on the IO dispatcher, after both adds and
        // removals; a listener that toggles again therefore cannot block on the non-reentrant
        // mutex.
        onWatchlistChanged?.invoke()
    }

    suspend fun toggleFavorite(
        addonId: String,
        type: String,
        metaId: String,
        name: String,
        poster: String?,
    ) {
        withContext(Dispatchers.IO) {
            // Shares writeMutex with toggleWatchlist, so favorite and watchlist toggles also wait
            // on each other; favorites fire no callback.
            writeMutex.withLock {
                val key = "$addonId|$type|$metaId"
                val existing = db.favoriteDao().getByKey(key)
                if (existing != null) {
                    db.favoriteDao().deleteByKey(key)
                } else {
                    db.favoriteDao().upsert(
                        FavoriteItem(
                            compositeKey = key,
                            addonId = addonId,
                            type = type,
                            metaId = metaId,
                            name = name,
                            poster = poster,
                            System.currentTimeMillis(),
                        ),
                    )
                }
            }
        }
    }

}
