package com.zenmelix.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repo: StreamRepository,
) : ViewModel() {

    var uiState by mutableStateOf<HomeUiState>(HomeUiState.Loading)
        private set

    /**
     * Monotonic generation counter for in-flight [load] calls. Each new
     * [load] increments this; coroutines that observe a stale generation
     * skip their [uiState] writes, so an older coroutine can't overwrite
     * the result of a newer call.
     */
    private var loadGeneration = 0

    /**
     * Load home content:
     *  - With cache + fresh enough: paint cached rows immediately, skip a
     *    revalidation round-trip.
     *  - With cache but stale (> [HOME_FEED_REFRESH_MS]): paint cached rows
     *    immediately with [HomeUiState.Content.refreshing] = true; the network
     *    revalidation fires in the same coroutine and replaces the rows when
     *    it lands.
     *  - With no cache: go straight to the network. Surfaced as
     *    [HomeUiState.Loading] for the duration.
     *  - [forceRefresh] forces a network fetch even when the cache is
     *    present + fresh.
     *
     * Coroutines whose captured generation goes stale (because another
     * [load] fired ahead of them) skip their writes so the latest call wins.
     */
    fun load(forceRefresh: Boolean = false) {
        // The generation is taken before launch, so the order of load calls, not the order in
        // which coroutines resume, decides which result is kept.
        val gen = ++loadGeneration
        viewModelScope.launch {
            // 1) Disk hit + caller didn't force a refresh → paint cache, then
            //    revalidate if stale.
            if (!forceRefresh) {
                val cached = dedupe(repo.loadCatalogRowsCached())
                // An empty cache after filtering counts as a miss and goes to the network.
                if (cached.isNotEmpty()) {
                    val fresh = repo.isCatalogCacheFresh(HOME_FEED_REFRESH_MS)
                    if (gen == loadGeneration) {
                        uiState = HomeUiState.Content(cached, refreshing = !fresh)
                    }
                    if (fresh) return@launch
                    runCatching { dedupe(repo.refreshCatalogRows()) }
                        .onSuccess { rows ->
                            if (gen == loadGeneration) {
                                uiState = if (rows.isEmpty()) HomeUiState.Empty else HomeUiState.Content(rows)
                            }
                        }
                        .onFailure {
                            // Network failure on a stale revalidation: the
                            // cache is already painted, just clear the
                            // refreshing flag.
                            if (gen == loadGeneration) {
                                // On failure, repaint the same cached rows with refreshing back to
                                // false.
                                uiState = HomeUiState.Content(cached)
                            }
                        }
                    // This return keeps the stale-cache path from falling into the blocking load
                    // below, so painted rows are never replaced by Loading or Error.
                    return@launch
                }
            }

            // 2) No cache or caller forced a refresh → blocking load.
            if (gen == loadGeneration) {
                uiState = HomeUiState.Loading
            }
            try {
                val rows = dedupe(repo.refreshCatalogRows())
                if (gen == loadGeneration) {
                    uiState = if (rows.isEmpty()) HomeUiState.Empty else HomeUiState.Content(rows)
                }
            } catch (e: Exception) {
                if (gen == loadGeneration) {
                    // Used when the exception carries no message.
                    uiState = HomeUiState.Error(e.message ?: "Couldn't load catalogs")
                }
            }
        }
    }

    /**
     * Drop rows of type "tv" and dedupe by (addonId, type, catalogId),
     * keeping the first occurrence.
     */
    private fun dedupe(rows: List<CatalogRow>): List<CatalogRow> {
        val seen = HashSet<String>()
        // Rows of type "tv" are removed before the key check, so they never take up a key.
        return rows.filter { it.type != "tv" }.filter { row ->
            val key = "${row.addonId}|${row.type}|${row.catalogId}"
            // add returns false for a key already seen, so the filter keeps only the first row per
            // key and drops later duplicates.
            seen.add(key)
        }
    }

    /**
     * HOME_FEED_REFRESH_MS is 3 × 60 × 60 × 1,000 = 10,800,000 ms.
     */
    companion object {
        /**
         * How long a cached catalog snapshot is accepted without a network
         * revalidation (3 hours).
         */
        const val HOME_FEED_REFRESH_MS = 3L * 60 * 60 * 1_000L
    }
}
