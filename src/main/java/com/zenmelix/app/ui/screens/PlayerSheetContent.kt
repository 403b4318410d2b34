/*
 * Builds the player's episode picker sheet: a heading, a horizontal row of season chips that
 * receive the selected-season state, and a vertical list of that season's episodes. The class
 * holds shared player collaborators and Compose state holders. Its invoke lays out the sheet and
 * passes every one of them, unchanged, to each episode row. Because the rows get the same state
 * objects as the surrounding screen, they read and write the screen's request, player, job and
 * subtitle state directly. When selSeason changes, the remembered episode list is rebuilt and the
 * rows recompose.
 */
package com.zenmelix.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.tv.tvSheetFocus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.comparisons.compareBy

/**
 * Every MutableState, atomic and Mutex parameter is a reference to an object owned by the caller,
 * not a snapshot. A value written through one of them by an episode row is seen by every other
 * holder of the same object.
 */
internal class PlayerSheetContent(
    private val episodes: List<Video>,
    private val disposed: AtomicBoolean,
    private val ioScope: CoroutineScope,
    private val repository: StreamRepository,
    private val liveFallbackGeneration: AtomicInteger,
    private val replaceGen: AtomicInteger,
    private val replaceMutex: Mutex,
    private val isTv: Boolean,
    private val settings: SettingsStore,
    private val context: Context,
    private val activePlayerListenerGeneration: AtomicInteger,
    private val initialRequest: PlaybackRequest,
    private val feedbackTracker: FeedbackSupport.Tracker,
    private val activity: Activity?,
    private val seasons: List<Int>,
    private val selSeason: MutableState<Int>,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val episodesOpen: MutableState<Boolean>,
    private val switchingMedia: MutableState<Boolean>,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
    private val availableStreams: MutableState<List<StreamItem>>,
    private val hiddenIncompatibleCount: MutableState<Int>,
    private val pendingLiveFallbackJob: MutableState<Job?>,
    private val player: MutableState<ExoPlayer>,
    private val playerError: MutableState<String?>,
    private val mimeHealAttempted: MutableState<Boolean>,
    private val streamsJob: MutableState<Job?>,
    private val attemptedLiveSourceIds: MutableState<Set<String>>,
    private val attemptedVodSourceUrls: MutableState<Set<String>>,
    private val resumeOfferMs: MutableState<Long?>,
    private val autoplayNext: MutableState<Video?>,
    private val nextEpisodeSuggestion: MutableState<Video?>,
    private val resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    private val subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    private val showControls: MutableState<Boolean>,
    private val controlsTick: MutableIntState,
    private val errorListener: Player.Listener,
    private val speed: MutableFloatState,
    private val playerView: MutableState<PlayerView?>
) {
    // Being an operator extension on ColumnScope, this can only be called where a ColumnScope
    // receiver is available, so it renders as part of the caller's column.
    @Composable
    operator fun ColumnScope.invoke() {
        // The outer column is the element that gets tvSheetFocus. The heading, the chips and the
        // episode list all sit inside it in that order.
        Column(
            modifier = Modifier.tvSheetFocus(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only the heading and the chip row get horizontal padding here. The list below
            // applies the same 20dp through its contentPadding instead, so the scrolling content
            // lines up with the chips.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Episodes",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // Each season number is its own item key, so seasons must hold no duplicates.
                // Compose lazy layouts throw on a repeated key.
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(bottom = 12.dp),
                    content = {
                        items(seasons, key = { it }) { season -> seasonChipContent(season, selSeason) }
                    }
                )
            }

            // Keyed on the episodes list and the selected season, so filtering and sorting run
            // again only when one of those changes, not on every recomposition.
            val eps = remember(episodes, selSeason.value) {
                // If no episode has the selected season, eps is empty and the list shows nothing
                // but its padding. Ties on episode number are ordered by title: two entries both
                // numbered 3, titled "B" and "A", come out as "A" then "B".
                episodes
                    .filter { it.season == selSeason.value }
                    .sortedWith(compareBy({ it.episode }, { it.title }))
            }
            // Each row key joins the episode id and its position, so ids "x" and "x" become "x_0"
            // and "x_1" and stay unique. Because the position is part of the key, an episode that
            // moves within eps gets a new key. All shared state is forwarded to
            // episodeItemContent, which works out each row's behaviour.
            LazyColumn(
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp),
                modifier = Modifier.fillMaxWidth(),
                content = {
                    itemsIndexed(eps, key = { index, ep -> "${ep.id}_$index" }) { index, ep ->
                        episodeItemContent(
                            index = index, ep = ep, eps = eps,
                            disposed = disposed, ioScope = ioScope, repository = repository,
                            liveFallbackGeneration = liveFallbackGeneration, replaceGen = replaceGen,
                            replaceMutex = replaceMutex, isTv = isTv, settings = settings,
                            context = context, activePlayerListenerGeneration = activePlayerListenerGeneration,
                            initialRequest = initialRequest, feedbackTracker = feedbackTracker,
                            activity = activity, currentRequest = currentRequest,
                            episodesOpen = episodesOpen, switchingMedia = switchingMedia,
                            indicator = indicator, indicatorTick = indicatorTick,
                            availableStreams = availableStreams, hiddenIncompatibleCount = hiddenIncompatibleCount,
                            pendingLiveFallbackJob = pendingLiveFallbackJob, player = player,
                            playerError = playerError, mimeHealAttempted = mimeHealAttempted,
                            streamsJob = streamsJob, attemptedLiveSourceIds = attemptedLiveSourceIds,
                            attemptedVodSourceUrls = attemptedVodSourceUrls,
                            resumeOfferMs = resumeOfferMs, autoplayNext = autoplayNext,
                            nextEpisodeSuggestion = nextEpisodeSuggestion, resolvedSubs = resolvedSubs,
                            subsAttached = subsAttached, showControls = showControls,
                            controlsTick = controlsTick, errorListener = errorListener,
                            speed = speed, playerView = playerView
                        )
                    }
                }
            )
        }
    }
}
