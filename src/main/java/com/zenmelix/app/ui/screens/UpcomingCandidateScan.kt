/*
 * For each upcoming candidate, concurrently fetches its series meta, picks the earliest episode
 * dated strictly after today and builds a ComingUpEntry with a relative-date badge. Candidates
 * whose lookup fails, or that have no future episode, contribute nothing. Each new entry is added
 * to the shared found list, and comingUp is republished, sorted by air date, under publishLock.
 * scan returns only after every lookup has finished.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.StreamRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Fans out across [upcomingCandidates] (at most four lookups at a time), looking up each
 * (addon-aware) meta and picking the earliest future episode.
 */
internal class UpcomingCandidateScan(
    private val upcomingCandidates: List<UpcomingCandidate>,
    private val today: LocalDate,
    private val publishLock: Any,
    private val repository: StreamRepository,
    private val found: MutableList<ComingUpEntry>,
    private val comingUp: MutableState<List<ComingUpEntry>>,
) {
    suspend fun scan(scope: CoroutineScope) {
        // All async jobs start at once, but each waits for one of the four permits before looking
        // anything up.
        val sem = Semaphore(4)
        upcomingCandidates.map { cand ->
            scope.async {
                sem.withPermit {
                    val detail = runCatching {
                        // A blank addonId is passed as null. A failed or null lookup skips the
                        // candidate.
                        repository.getMetaFromAny(cand.addonId.ifBlank { null }, "series", cand.metaId)
                    }.getOrNull() ?: return@withPermit
                    val next = detail.videos.mapNotNull { v ->
                        val rel = v.released ?: return@mapNotNull null
                        // Only the first ten characters are parsed, so a timestamp with a time
                        // part still parses as an ISO date. Missing or unparsable release values
                        // are ignored.
                        val d = runCatching { LocalDate.parse(rel.take(10)) }.getOrNull()
                            ?: return@mapNotNull null
                        // isAfter is strict, so an episode airing today is excluded, and
                        // minByOrNull keeps the earliest remaining date.
                        if (d.isAfter(today)) v to d else null
                    }.minByOrNull { it.second }

                    if (next != null) {
                        val (video, date) = next
                        val daysAway = ChronoUnit.DAYS.between(today, date)
                        // daysAway is always at least 1 here. For example, 1 gives "Tomorrow", 5
                        // gives an abbreviated English weekday, day and month, and 12 gives "in 12
                        // days".
                        val label = when {
                            daysAway == 1L -> "Tomorrow"
                            daysAway in 2..7 -> date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))
                            else -> "in $daysAway days"
                        }
                        // The candidate's own poster and name win. The meta's values are used only
                        // when the poster is null or the name is blank.
                        val posterUrl = cand.poster ?: detail.poster
                        val title = cand.name.ifBlank { detail.name }
                        val entry = ComingUpEntry(
                            addonId = cand.addonId,
                            metaId = cand.metaId,
                            showName = title,
                            poster = posterUrl,
                            season = video.season,
                            episode = video.episode,
                            episodeTitle = video.title.takeIf { it.isNotBlank() },
                            airDate = date,
                            badge = label,
                        )
                        // The lock keeps concurrent jobs from interleaving their add and republish
                        // steps. Each publish assigns a freshly sorted copy.
                        synchronized(publishLock) {
                            found.add(entry)
                            comingUp.value = found.sortedBy { it.airDate }
                        }
                    }
                }
            }
        }.awaitAll()
    }
}
