package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.CatalogCache
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class StreamRepository(
	private val db: AppDatabase,
	val settings: SettingsStore,
) {
	/**
	 * Fetches rows from every enabled addon, brings the catalog cache in step with the
	 * result, merges back cached rows the fetch didn't produce, and returns the Home rows,
	 * enriched and sorted by preference.
	 */
	private suspend fun doRefreshCatalogRows(): List<CatalogRow> =
		withContext(Dispatchers.IO) {
			val installed = enabledAddons()
			val fetchedAddonIds = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
			val homeFetchedAddonIds = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
			// Catalog keys fetched successfully this pass; "addonId|*" covers a whole addon.
			val successfullyFetchedKeys =
				java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
			// Catalog keys whose fetch failed this pass; their cached rows serve as fallback.
			val failedFetchKeys = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
			val anyFailed = java.util.concurrent.atomic.AtomicBoolean(false)
			// Addons whose unfiltered fetch failed; any entry holds back the refresh timestamp.
			val failedUnfiltered =
				java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

			// Fetch rows from all enabled addons, filling the sets above.
			val rows =
				coroutineScope {
					fetchRows(installed, fetchedAddonIds, homeFetchedAddonIds, successfullyFetchedKeys, anyFailed, failedFetchKeys, failedUnfiltered)
				}
			// Drop duplicate catalogs; addonId|type|catalogId identifies a row.
			val deduped =
				rows.distinctBy { "${it.addonId}|${it.type}|${it.catalogId}" }

			// One timestamp serves both the cache rows' updatedAt and the Home refresh time.
			val now = System.currentTimeMillis()
			// Fresh rows by cache key.
			val rowByKey = deduped.associateBy { "${it.addonId}|${it.type}|${it.catalogId}" }
			// Read the prior cache; if that fails, prune oversized entries and go on without it.
			val cached =
				try {
					db.catalogCacheDao().getAll()
				} catch (e: CancellationException) {
					// Cancellation is rethrown first so the generic catch below never swallows it
					// and the refresh stops when its coroutine is cancelled.
					throw e
				} catch (e: Exception) {
					pruneOversizedCache()
					// With no prior cache, nothing is deleted or restored this pass; only fresh
					// rows are returned.
					emptyList()
				}
			// For addons fetched this pass, delete cached keys that got no fresh row when the
			// whole addon succeeded, the key's fetch didn't fail, or the key succeeded.
			for (row in cached) {
				// Cached rows of addons not fetched this pass are never deleted here; the restore
				// step below can still return them.
				if (!fetchedAddonIds.contains(row.addonId)) continue
				val key = row.key
				val superAuthoritative = successfullyFetchedKeys.contains("${row.addonId}|*")
				// notFailed is always false when the whole addon succeeded, so it only decides
				// keys of partly fetched addons.
				val notFailed = !superAuthoritative && !failedFetchKeys.contains(key)
				// Net effect: a cached key with no fresh row survives only if its fetch failed, it
				// didn't also succeed, and its addon had no "addonId|*" success.
				if ((superAuthoritative || notFailed || successfullyFetchedKeys.contains(key)) && !rowByKey.containsKey(key)) {
					db.catalogCacheDao().deleteByKey(key)
				}
			}
			if (deduped.isNotEmpty()) {
				db.catalogCacheDao().upsertAll(
					deduped.map { r ->
						CatalogCache(
							key = "${r.addonId}|${r.type}|${r.catalogId}",
							addonId = r.addonId,
							addonName = r.addonName,
							baseUrl = r.baseUrl,
							type = r.type,
							catalogId = r.catalogId,
							catalogName = r.catalogName,
							itemsJson = cappedItemsJson(r.items),
							updatedAt = now,
						)
					},
				)
			}
			// Advance the refresh timestamp only when some key succeeded and nothing failed.
			if (successfullyFetchedKeys.isNotEmpty() && failedUnfiltered.isEmpty() && !anyFailed.get()) {
				settings.setHomeCatalogsRefreshedAt(now)
			}

			// Restore cached rows the fresh set didn't produce: keys not fetched successfully
			// this pass, whose addon wasn't fetched or whose fetch failed, for installed addons.
			val restored =
				cached
					.filter { row ->
						rowByKey.containsKey(row.key).not() &&
							successfullyFetchedKeys.contains(row.key).not() &&
							(row.addonId !in fetchedAddonIds || row.key in failedFetchKeys) &&
							installed.any { it.id == row.addonId }
					}.map { row ->
						CatalogRow(
							addonId = row.addonId,
							addonName = row.addonName,
							baseUrl = row.baseUrl,
							catalogName = row.catalogName,
							type = row.type,
							catalogId = row.catalogId,
							items = CatalogCodec.decodeMetas(row.itemsJson),
						)
					}

			val byAddonId = installed.associateBy { it.id }
			// Resolve the Home provider from the addons with fresh Home catalogs.
			val homeCandidates =
				installed.filter { homeFetchedAddonIds.contains(it.id) }
			// A null provider leaves rows from every installed addon eligible.
			val providerId = resolveHomeProviderId(homeCandidates)
			// Fresh first, restored after — a refreshed row wins over its cached copy.
			val merged =
				(deduped + restored)
					.distinctBy { "${it.addonId}|${it.type}|${it.catalogId}" }
			val homeRows =
				merged
					.filter { row ->
						if (providerId != null && row.addonId != providerId) return@filter false
						val a =
							byAddonId[row.addonId]
								?: return@filter false
						settings.isCatalogOnHome(row.addonId, row.catalogId, a.showOnHome, row.type)
					}
			// The search cache receives the Home rows before enrichment and sorting.
			updateSearchCache(homeRows)
			// Enrich the Home rows, then order them by preference.
			sortRowsByPreference(enrichRowsWithMdb(homeRows), byAddonId)
		}

	/**
	 * The result is Any because the try yields either the prune call's value or Unit.
	 */
	suspend fun pruneOversizedCache(): Any =
		withContext(Dispatchers.IO) {
			// Best-effort: failures are ignored.
			try {
				db.catalogCacheDao().pruneOversized(maxBytes = 900_000)
			} catch (e: Exception) {
				Unit
			}
		}

}
