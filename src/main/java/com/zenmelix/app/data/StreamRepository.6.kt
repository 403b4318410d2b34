package com.zenmelix.app.data

import android.content.Context
import com.zenmelix.app.data.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class StreamRepository(context: Context) {
    private val db = AppDatabase.getInstance(context)

    val catalogVisibility: StateFlow<Int> get() = _catalogVisibility
    private val _catalogVisibility = MutableStateFlow(settings.catalogVisibilityRevision)

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later refreshes can
     * still launch.
     */
    private val catalogRefreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val catalogRefreshLock = Any()
    private var catalogRefreshJob: Deferred<List<CatalogRow>>? = null

    /**
     * Shared gate for traffic to user-configured add-on hosts.
     * Bounds the number of concurrent add-on requests.
     */
    private val addonRequestGate = Semaphore(AppConfig.ADDON_CATALOG_PARALLELISM)

    suspend fun setAddonShowOnHome(id: String, show: Boolean) {
        withContext(Dispatchers.IO) {
            db.addonDao().setShowOnHome(id, show)
            // Bump the visibility revision so observers of the home rows refresh.
            _catalogVisibility.value = _catalogVisibility.value + 1
        }
    }

    /**
     * Bounds concurrent in-flight requests to user-configured add-on endpoints.
     * Releases the permit once the block has returned or thrown.
     */
    internal suspend fun <T> addonRequest(block: suspend () -> T): T {
        // Acquire stays outside the try, so a caller cancelled while waiting never releases a
        // permit it did not get.
        addonRequestGate.acquire()
        try {
            return block()
        } finally {
            addonRequestGate.release()
        }
    }

    /**
     * Single-flight: concurrent callers of the public suspend share ONE refresh.
     * Each caller awaits the same deferred. The job runs on catalogRefreshScope
     * (not the caller's scope), so it is not cancelled together with a caller.
     */
    suspend fun refreshCatalogRows(): List<CatalogRow> {
        // Check and assign under one lock so two callers arriving together cannot both start a
        // refresh.
        val job = synchronized(catalogRefreshLock) {
            val existing = catalogRefreshJob
            // A completed, failed or cancelled deferred is never reused, so the next call after it
            // finishes starts a fresh refresh.
            val current = if (existing != null && existing.isActive) existing else null
            current ?: catalogRefreshScope.async { doRefreshCatalogRows() }.also {
                catalogRefreshJob = it
            }
        }
        // If the shared refresh throws, every waiting caller receives that exception.
        return job.await()
    }


    /**
     * True when the catalog cache holds a non-M3U row and the last refresh finished
     * within [maxAgeMs] (15 minutes by default).
     */
    suspend fun isCatalogCacheFresh(maxAgeMs: Long = 900_000L): Boolean =
        withContext(Dispatchers.IO) {
            val ts = settings.homeCatalogsRefreshedAt
            // Zero or negative means no refresh has been recorded.
            if (ts <= 0L) return@withContext false
            // With the default, a refresh 14 minutes ago is fresh and one exactly 15 minutes ago
            // is stale.
            if (System.currentTimeMillis() - ts >= maxAgeMs) return@withContext false
            try {
                db.catalogCacheDao().getAll().any { row ->
                    // M3U rows don't count (see hasCachedHomeRows).
                    row.addonId != "m3u"
                }
            } catch (e: Exception) {
                // A failed cache read counts as not fresh.
                false
            }
        }

    /**
     * True when [catalog_cache] holds any ADD-ON rows.
     *
     * M3U-only rows do NOT count.
     */
    suspend fun hasCachedHomeRows(): Boolean = withContext(Dispatchers.IO) {
        try {
            db.catalogCacheDao().getAll().any { row ->
                row.addonId != "m3u"  // ignore persisted M3U/live-TV rows
            }
        } catch (e: Exception) {
            false
        }
    }

}
