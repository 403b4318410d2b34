package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.db.TitleStatusItem
import com.zenmelix.app.data.db.WatchedRecord
import com.zenmelix.app.data.db.WatchlistItem
import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.data.simkl.SimklManager
import com.zenmelix.app.data.trakt.TraktApi
import com.zenmelix.app.data.trakt.TraktManager
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps one library shared between Pulse's own watchlist, Trakt and Simkl.
 *
 * The UNION of every linked list is treated as the source of truth: add a
 * title to any one of them and it shows up on every service plus Pulse's own
 * watchlist.
 *
 * `librarySyncedKeys` holds what was in sync last time. A key from that set
 * that is now missing locally or from every linked service was deliberately
 * deleted somewhere, and the deletion is carried to the other sides.
 */
class LibrarySyncManager(
    private val db: AppDatabase,
    private val settings: SettingsStore,
) {
    private val traktApi = TraktApi()
    private val traktManager = TraktManager(settings)
    private val simklApi = SimklApi()
    private val simklManager = SimklManager(settings)
    internal val stremioApi = StremioApi()

    data class SyncOutcome(val text: String)

    fun isLinked(): Boolean =
        !settings.traktAccessToken.isNullOrBlank() ||
        !settings.simklToken.isNullOrBlank()

    /**
     * Every exit, including failures, records its text as the last result; only completed passes
     * stamp the time.
     */
    private fun finish(text: String, completed: Boolean = false): SyncOutcome {
        if (completed) settings.librarySyncLastAt = System.currentTimeMillis()
        settings.librarySyncLastResult = text
        return SyncOutcome(text)
    }

    suspend fun sync(): SyncOutcome = withContext(Dispatchers.IO) {
        // Every linked service is a voice in the union, not a mirror target.
        val trakt = if (settings.traktAccessToken.isNullOrBlank()) null
                    else traktManager.validAccessToken()
        val simkl = if (settings.simklToken.isNullOrBlank()) null
                    else simklManager.validAccessToken()
        if (trakt == null && simkl == null) {
            return@withContext finish("Link Trakt or Simkl to sync your library")
        }

        // ── Local-shared (watchlist) sync ──
        // The local union: every movie/series Pulse's watchlist holds, by
        // IMDB id. When several entries carry the same title the first one
        // wins — one union key, no duplicates either way.
        val localItems = db.watchlistDao().getAll()
            .filter { (it.type == "movie" || it.type == "series") && it.metaId.startsWith("tt") }
            .distinctBy { "${it.type}|${it.metaId}" }
            .associateBy { "${it.type}|${it.metaId}" }

        // The remote unions: each linked service's own list, reduced to
        // type|imdbId keys. A failed fetch stays null so it isn't mistaken
        // for "the user deleted everything there".
        val traktKeys = trakt?.let { sharedNow ->
            runCatching { traktApi.getWatchlist(sharedNow) }.getOrNull()
                ?.filter { it.imdbId.startsWith("tt") }
                ?.associate { "${it.type}|${it.imdbId}" to RemoteTitle(it.title, "trakt") }
        }
        // An unlinked service counts as reachable; only a linked service whose fetch failed makes
        // the pass partial.
        val traktReachable = trakt == null || traktKeys != null
        val simklKeys = simkl?.let { token ->
            runCatching { simklApi.getAllItems(token) }.getOrNull()
                ?.filter { it.imdbId.startsWith("tt") }
                ?.associate { "${it.type}|${it.imdbId}" to RemoteTitle(it.title, "simkl") }
        }
        val simklReachable = simkl == null || simklKeys != null

        if (!traktReachable && !simklReachable) {
            // Nothing answered — touch nothing.
            return@withContext finish("Sync failed — neither service answered. Nothing changed.")
        }
        val partial = !traktReachable || !simklReachable

        // Keys from unreachable services contribute nothing here. With one service down, only the
        // reachable one and the local watchlist form the remote half.
        val remoteKeys = (traktKeys?.keys.orEmpty() + simklKeys?.keys.orEmpty())
        val allKnown = mutableMapOf<String, RemoteTitle>()
        // Simkl is written second, so a title on both services takes Simkl's title and "simkl" as
        // its source.
        traktKeys?.let { allKnown.putAll(it) }
        simklKeys?.let { allKnown.putAll(it) }

        // Deletions propagate only when both sides are whole. With a service
        // missing we can't tell "removed there" from "didn't come back" —
        // adding is safe under that doubt, removing isn't. A key from last
        // sync that is now missing locally or from every remote list was
        // deliberately deleted.
        val deletions: Set<String> = if (partial) emptySet()
            else settings.librarySyncedKeys.filter { it !in localItems || it !in remoteKeys }.toSet()

        // The union minus deletions decides every side. A key deleted on one side is removed
        // everywhere, even if another list still holds it. A key absent from the last snapshot is
        // never a deletion, so a title new on any side always survives.
        val unionKeys = (localItems.keys + remoteKeys) - deletions
        // Remote-only titles land in Pulse's own watchlist, without a poster.
        var addedHere = 0
        for (key in unionKeys - localItems.keys) {
            // Every key here comes from a remote list, so the lookup normally succeeds; the
            // continue is only a guard.
            val remote = allKnown[key] ?: continue
            // Keys are built as type|imdbId; limit = 2 keeps everything after the first bar as the
            // id.
            val (type, imdbId) = key.split("|", limit = 2)
            db.watchlistDao().upsert(
                WatchlistItem(
                    key = "${remote.source}|$type|$imdbId",
                    addonId = remote.source,
                    type = type,
                    metaId = imdbId,
                    name = remote.title.ifBlank { imdbId },
                    poster = null,
                    addedAt = System.currentTimeMillis(),
                )
            )
            addedHere++
        }
        // Only keys removed by a deletion are left here, because every other local key is still
        // in the union. Every local row of such a title goes, whichever addon it was saved under.
        val deletedHere = localItems.keys - unionKeys
        db.watchlistDao().getAll()
            .filter { "${it.type}|${it.metaId}" in deletedHere }
            .forEach { db.watchlistDao().deleteByKey(it.key) }

        // ── Watch-state sync (Simkl completions -> watchedKeys) ──
        // Simkl statuses feed the title-status ledger for titles that no other
        // addon tracks; completed movies are also marked watched. Only runs
        // when Simkl's list answered, and any failure is ignored.
        if (simkl != null && simklKeys != null) {
            // Any exception stops the rest of the status import silently; rows already written
            // stay.
            runCatching {
                val simklEntries = simklApi.getAllItemsWithStatus(simkl)
                val allLocalTitleStatuses = db.titleStatusDao().getAll().groupBy { "${it.type}|${it.metaId}" }
                val watchedKeysNow = db.watchedDao().getAll().map { it.key }.toSet()
                for (entry in simklEntries) {
                    if (!entry.imdbId.startsWith("tt")) continue

                    val mappedStatus = when (entry.status) {
                        "completed", "hold", "watching", "dropped" -> entry.status
                        else -> continue
                    }

                    val currentLocalAddonRows = allLocalTitleStatuses["${entry.type}|${entry.imdbId}"].orEmpty()
                    // A title already tracked by another addon keeps that addon's status; Simkl
                    // only fills titles no one else tracks.
                    if (currentLocalAddonRows.any { it.addonId != "simkl" }) continue
                    val key = "simkl|${entry.type}|${entry.imdbId}"
                    val localSimklRow = currentLocalAddonRows.find { it.key == key }
                    // The row is written only when the status changed, so an unchanged title keeps
                    // its savedAt, name, poster and logo.
                    if (localSimklRow?.status != mappedStatus) {
                        db.titleStatusDao().upsert(
                            TitleStatusItem(
                                key = key,
                                addonId = "simkl",
                                type = entry.type,
                                metaId = entry.imdbId,
                                name = localSimklRow?.name ?: entry.title.ifBlank { entry.imdbId },
                                poster = localSimklRow?.poster,
                                status = mappedStatus,
                                updatedAt = System.currentTimeMillis(),
                                logo = localSimklRow?.logo,
                            ),
                        )
                    }

                    // Completed movies also count as watched.
                    if (entry.status == "completed" && entry.type == "movie" &&
                        WatchedMarks.movieKey(entry.imdbId) !in watchedKeysNow) {
                        db.watchedDao().upsert(
                            WatchedRecord(key = WatchedMarks.movieKey(entry.imdbId), watchedAt = System.currentTimeMillis()),
                        )
                    }
                }
            }
        }

        // ── Continue Watching import (reachable answers only, failures ignored) ──
        // Movie part: Trakt ledger vs what Pulse already knows, per title.
        // Series part: Simkl's watching list is the paused-show-mid-season case
        runCatching { importContinueWatching(trakt, simkl) }

        // ── Remote backfill: push the union to every list that answered. ──
        var pushFailedAny = false
        if (trakt != null && traktKeys != null) {
            val toAdd = (unionKeys - traktKeys.keys).map {
                val (t, id) = it.split("|", limit = 2)
                TraktApi.WatchlistEntry(t, id, allKnown[it]?.title ?: localItems[it]?.name ?: "")
            }
            // Deletions propagate too.
            val toRemove = (traktKeys.keys - unionKeys).map {
                val (t, id) = it.split("|", limit = 2)
                TraktApi.WatchlistEntry(t, id, "")
            }
            // Both calls run even when the first fails, and either failure keeps the snapshot
            // unchanged.
            if (!traktApi.addToWatchlist(trakt, toAdd)) pushFailedAny = true
            if (!traktApi.removeFromWatchlist(trakt, toRemove)) pushFailedAny = true
        }
        if (simkl != null && simklKeys != null) {
            val toAdd = (unionKeys - simklKeys.keys).map {
                val (t, id) = it.split("|", limit = 2)
                SimklApi.ListEntry(t, id, allKnown[it]?.title ?: localItems[it]?.name ?: "")
            }
            val toRemove = (simklKeys.keys - unionKeys).map {
                val (t, id) = it.split("|", limit = 2)
                SimklApi.ListEntry(t, id, "")
            }
            if (!simklApi.addToList(simkl, toAdd)) pushFailedAny = true
            if (!simklApi.removeFromList(simkl, toRemove)) pushFailedAny = true
        }
        // Local watchlist changes above are already applied; only the snapshot and last-sync time
        // are held back.
        if (pushFailedAny) {
            // The lists are NOT provably in sync — the snapshot stays as it
            // was and the next pass tries again.
            return@withContext finish("Synced here — a service update failed, will retry.")
        }
        // Only a COMPLETE sync teaches the map what both sides agreed on — a
        // partial pass doesn't prove the absent list knows anything yet.
        if (!partial) settings.librarySyncedKeys = unionKeys

        val providers = listOfNotNull(
            "Trakt".takeIf { traktKeys != null },
            "Simkl".takeIf { simklKeys != null },
        ).joinToString(" + ")
        // librarySyncLastAt moves only on a whole pass, so a partial pass still looks unsynced.
        return@withContext finish(
            "Synced with $providers · ${unionKeys.size} titles" +
                (if (addedHere > 0) " · $addedHere added here" else "") +
                if (partial) " · one service didn't answer — adds only, will retry" else "",
            completed = !partial,
        )
    }

    private data class RemoteTitle(val title: String, val source: String) // "trakt" | "simkl"

    // ── Continue Watching import from the service histories ──

    private fun cwIdentity(season: Int, episode: Int, imdbId: String?, videoId: String): String =
        if ((season > 0 || episode > 0) && !imdbId.isNullOrBlank()) "ep|$imdbId|$season|$episode" else "id|$videoId"

    /**
     * Episodes match by imdbId, season and episode, so a Trakt row and a local row with different
     * videoIds are the same identity. Movies and rows without season/episode match by videoId.
     */
    private fun cwIdentityOf(row: PlaybackState): String =
        cwIdentity(row.season, row.episode, row.imdbId, row.videoId)

    /** Meta from the user's enabled meta addons; the first usable answer wins. */
    private suspend fun metaFromAddons(type: String, id: String, needVideos: Boolean): MetaDetail? {
        val addons = runCatching { db.addonDao().getAll() }.getOrDefault(emptyList())
        var first: MetaDetail? = null
        for (addon in addons.filter { it.enabled && "meta" in it.resourceSet }) {
            // Each addon gets 10 seconds; a timeout or null answer moves on to the next one.
            val meta = withTimeoutOrNull(10_000L) {
                stremioApi.getMeta(addon.baseUrl, type, id)
            } ?: continue
            if (first == null) first = meta
            // When videos are required and no addon lists any, the first non-null answer is still
            // returned, with empty videos.
            if (!needVideos || meta.videos.isNotEmpty()) return meta
        }
        return first
    }

    /** Addon meta carries runtime as loose text ("144 min", "2h 24min"). */
    private fun runtimeMinutes(runtime: String?): Long? {
        runtime ?: return null
        // "144 min" gives 144. "2h 24min" gives 2 * 60 + 24 = 144. "2h" gives 120. Text with no
        // digits gives null.
        val nums = Regex("""\d+""").findAll(runtime).map { it.value.toLong() }.toList()
        if (nums.isEmpty()) return null
        return if ('h' in runtime || 'H' in runtime) {
            if (nums.size >= 2) nums[0] * 60 + nums[1] else nums[0] * 60
        } else nums[0]
    }

    private suspend fun importContinueWatching(trakt: String?, simkl: String?) {
        val now = System.currentTimeMillis()
        val local = db.playbackDao().getAll()
            .filter { it.importSource == null } // import rows never feed another import round
        val localIdentities = local.map { cwIdentityOf(it) }.toSet()
        val watchedKeys = db.watchedDao().getAll().map { it.key }.toSet()
        val dismissed = settings.cwDismissedIdentities

        val imported = mutableListOf<PlaybackState>()

        // ── Trakt: the movie ledger (and whatever else paused there) ──
        val traktIdentities: Set<String>? = trakt?.let { token ->
            runCatching { traktApi.getPlaybackProgress(token) }.getOrNull()?.let { entries ->
                val identities = entries.map {
                    // Identities cover every Trakt entry, not just the 20 imported below. An older
                    // imported row stays alive while Trakt still lists it.
                    cwIdentity(
                        it.season, it.episode, it.imdbId,
                        if (it.type == "movie") it.imdbId else "${it.imdbId}:${it.season}:${it.episode}",
                    )
                }.toSet()
                for (entry in entries.sortedByDescending { it.pausedAtMs }.take(20)) {
                    // Example: 90 % or more counts as finished, and 0 % as barely started; neither
                    // becomes a resume card.
                    if (entry.progressPct !in 1..89) continue // fresh pause or done — not "where you left off"
                    val videoId = if (entry.type == "movie") entry.imdbId
                        else "${entry.imdbId}:${entry.season}:${entry.episode}"
                    val identity = cwIdentity(entry.season, entry.episode, entry.imdbId, videoId)
                    val watchedKey = if (entry.type == "movie") WatchedMarks.movieKey(entry.imdbId)
                        else WatchedMarks.episodeKey(entry.imdbId, entry.season, entry.episode)
                    if (identity in localIdentities || watchedKey in watchedKeys) continue
                    val dismissedAt = dismissed[identity]
                    // A dismissal holds only until the title is paused again later on the service.
                    if (dismissedAt != null && entry.pausedAtMs <= dismissedAt) continue
                    val meta = metaFromAddons(entry.type, entry.imdbId, needVideos = false)
                    // Unknown runtime gives durationMs 0, position 0, and the raw percentage kept
                    // in serviceProgressPct.
                    val minutes = runtimeMinutes(meta?.runtime) ?: 0L
                    val durationMs = minutes * 60_000L
                    val name = when (entry.type) {
                        "movie" -> entry.title.ifBlank { meta?.name ?: entry.imdbId }
                        else -> "${entry.title} S${entry.season}E${entry.episode}"
                    }
                    // Example: a 144-minute movie at 50 % gives durationMs 8,640,000 and
                    // positionMs 4,320,000.
                    imported += PlaybackState(
                        key = "import|trakt|$videoId", title = name,
                        poster = meta?.poster, videoId = videoId, streamUrl = "",
                        positionMs = if (durationMs > 0) durationMs * entry.progressPct / 100 else 0L,
                        durationMs = durationMs,
                        imdbId = entry.imdbId, season = entry.season, episode = entry.episode,
                        seriesName = if (entry.type == "series") entry.title else null,
                        episodeTitle = entry.episodeTitle,
                        metaId = entry.imdbId,
                        logo = meta?.logo,
                        updatedAt = if (entry.pausedAtMs > 0) entry.pausedAtMs else now,
                        // Real runtime → ms maths above. Without a runtime the
                        // card falls back to the percentage.
                        remoteProgressPct = if (durationMs > 0) null else entry.progressPct,
                        episodeIdsJson = if (entry.type == "series") encodeEpisodeIds(meta?.videos.orEmpty()) else null,
                        importSource = "trakt",
                    )
                }
                identities
            }
        }

        // ── Simkl: shows being watched; the episode after the watched count
        //    is the one to resume. ──
        val simklIdentities: Set<String>? = simkl?.let { token ->
            runCatching { simklApi.getWatching(token) }.getOrNull()?.let { watching ->
                val identities = mutableSetOf<String>()
                for (entry in watching.sortedByDescending { it.lastWatchedAt }.take(10)) {
                    val watched = entry.watchedEpisodes ?: continue
                    if (watched <= 0) continue // paused before finishing episode 1 — no resume position yet
                    val total = entry.totalEpisodes
                    if (total != null && watched >= total) continue // marked done, but Simkl never moved it to completed
                    val meta = metaFromAddons("series", entry.imdbId, needVideos = true) ?: continue
                    // Season 0 specials are dropped, so the watched count indexes regular episodes
                    // only.
                    val episodes = meta.videos.filter { it.season > 0 }
                        .sortedWith(compareBy<Video> { it.season }.thenBy { it.episode })
                    // The list is zero-based. With 3 episodes watched, index 3 is the fourth
                    // episode, the next one to play.
                    val next = episodes.getOrNull(watched) ?: continue // list says paused mid-season, the addon says the season ends here
                    val identity = cwIdentity(next.season, next.episode, entry.imdbId, next.id)
                    // Recorded before the local and watched checks, so an existing imported row
                    // for this episode is not deleted below.
                    identities += identity
                    val watchedKey = WatchedMarks.episodeKey(entry.imdbId, next.season, next.episode)
                    if (identity in localIdentities || watchedKey in watchedKeys) continue
                    // A missing or unparseable timestamp becomes 0, so any recorded dismissal of
                    // this identity blocks it.
                    val pausedAt = entry.lastWatchedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrDefault(0L) } ?: 0L
                    if (dismissed[identity]?.let { pausedAt <= it } == true) continue
                    val seriesName = entry.title.ifBlank { meta.name }
                    imported += PlaybackState(
                        key = "import|simkl|${next.id}",
                        title = "$seriesName S${next.season}E${next.episode}",
                        poster = next.thumbnail ?: meta.poster,
                        videoId = next.id, streamUrl = "",
                        positionMs = 0L, durationMs = 0L,
                        imdbId = entry.imdbId, season = next.season, episode = next.episode,
                        seriesName = seriesName, episodeTitle = next.title,
                        metaId = entry.imdbId,
                        logo = meta.logo,
                        updatedAt = if (pausedAt > 0) pausedAt else now,
                        remoteProgressPct = null,
                        episodeIdsJson = encodeEpisodeIds(meta.videos),
                        importSource = "simkl",
                    )
                }
                identities
            }
        }

        // The cap of 20 covers both sources together; Trakt rows come first, so Simkl rows are cut
        // when Trakt fills the cap.
        for (row in imported.take(20)) db.playbackDao().upsert(row)

        // ── Replace semantics: an imported row lives exactly while its source
        //    still reports it. Once the source's answer no longer contains that
        //    identity, the row leaves. A source that didn't answer leaves its
        //    rows alone. ──
        for (row in db.playbackDao().getAll()) {
            // Non-imported rows and rows from a source that failed or is unlinked give null and
            // are kept.
            val sourceSays = when (row.importSource) {
                "trakt" -> traktIdentities
                "simkl" -> simklIdentities
                else -> null
            } ?: continue
            // Rows upserted just above are in this read too, and each matches its source's
            // identity set, so none is removed.
            if (cwIdentityOf(row) !in sourceSays) db.playbackDao().deleteByKey(row.key)
        }
    }
}
