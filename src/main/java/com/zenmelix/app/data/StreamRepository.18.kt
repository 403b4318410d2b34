package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.PlaybackState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    private val db: AppDatabase,
) {

    @Volatile
    private var catalogCache: List<CachedMeta>? = null

    /**
     * URL de base d'un addon à partir de son ID : d'abord via le cache du catalogue,
     * sinon via les addons installés.
     */
    suspend fun getAddonBaseUrl(addonId: String): String? = withContext(Dispatchers.IO) {
        // When both sources know the id, the catalog cache's baseUrl wins.
        getCatalogCache().find { it.addonId == addonId }?.baseUrl
            ?: db.addonDao().getAll().firstOrNull { it.id == addonId }?.baseUrl
    }

    /** Position sauvegardée pour une clé, 0 si aucune. */
    suspend fun getSavedPosition(key: String): Long = withContext(Dispatchers.IO) {
        db.playbackDao().getByKey(key)?.positionMs ?: 0L
    }

    /**
     * Position de reprise : d'abord par la clé exacte (`streamUrl`), sinon via la rangée
     * logique du titre (IMDb + saison + épisode, ou videoId).
     */
    suspend fun getSavedPositionFor(
        imdbId: String, season: Int, episode: Int, videoId: String, streamUrl: String,
    ): Long {
        val byUrl = getSavedPosition(streamUrl)
        // A stored 0 counts as no position, so lookup falls through to the logical row.
        if (byUrl > 0L) return byUrl
        return playbackRowFor(imdbId, season, episode, videoId)?.positionMs ?: 0L
    }

    /** Supprime la position sauvegardée pour une clé. */
    suspend fun deleteSavedPosition(key: String): Unit = withContext(Dispatchers.IO) {
        db.playbackDao().deleteByKey(key)
    }

    /**
     * Identité logique d'une rangée : IMDb + saison + épisode pour un épisode avec un
     * imdbId renseigné, sinon le videoId.
     */
    private fun playbackIdentity(p: PlaybackState): String =
        if ((p.season > 0 || p.episode > 0) && !p.imdbId.isNullOrBlank())
            "ep|${p.imdbId}|${p.season}|${p.episode}"
        else
            "id|${p.videoId}"

    /**
     * Garde, pour chaque identité, la rangée la plus récente (par updatedAt, puis la position
     * la plus avancée) et renvoie le tout par updatedAt décroissant. Ne garde ensuite qu'une
     * rangée par série.
     */
    private fun dedupePlaybackRows(
        rows: List<com.zenmelix.app.data.db.PlaybackState>,
    ): List<com.zenmelix.app.data.db.PlaybackState> {
        // With zero or one row, the list is returned as given, without sorting or the series
        // filter.
        if (rows.size < 2) return rows
        val best = LinkedHashMap<String, com.zenmelix.app.data.db.PlaybackState>()
        for (p in rows) {
            val id = playbackIdentity(p)
            val cur = best[id]
            // On equal updatedAt the further position wins. If both are equal, the row met first
            // is kept.
            if (cur == null || p.updatedAt > cur.updatedAt ||
                (p.updatedAt == cur.updatedAt && p.positionMs > cur.positionMs)
            ) {
                best[id] = p
            }
        }
        // The sort is stable, so rows with equal updatedAt keep the order in which their identity
        // first appeared.
        val merged = best.values.sortedByDescending { it.updatedAt }
        // Une seule rangée par série (la plus récente) ; une rangée sans clé de série est toujours gardée.
        val seenSeriesKeys = HashSet<String>()
        return merged.filter { p ->
            val k = seriesKeyForPlayback(p)
            // add() returns false for a series key already seen, so only the first and most recent
            // row of each series survives. Rows with a null key are never dropped.
            if (k == null) true else seenSeriesKeys.add(k)
        }
    }

}
