package com.zenmelix.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.tv.tvFocusRing
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

// Rows of the player's episode sheet (PlayerSheetContent): the season chips and the episode rows.

/** A season chip; the selected season is filled with the accent. Season 0 reads "Specials". */
@Composable
internal fun LazyItemScope.seasonChipContent(season: Int, selSeason: MutableState<Int>) {
    val selected = selSeason.value == season
    val accent = LocalPalette.current.accent
    val shape = RoundedCornerShape(50)
    Text(
        if (season == 0) "Specials" else "Season $season",
        color = if (selected) Color.Black else textPrimary,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier
            .tvFocusRing(shape)
            .background(if (selected) accent else Color.White.copy(alpha = 0.06f), shape)
            .border(1.dp, if (selected) accent else Color.White.copy(alpha = 0.12f), shape)
            .clickable { selSeason.value = season }
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** One episode row of [eps] at [index] (see [PlayerScreenItemContent]). */
@Composable
internal fun LazyItemScope.episodeItemContent(
    index: Int,
    ep: Video,
    eps: List<Video>,
    disposed: AtomicBoolean,
    ioScope: CoroutineScope,
    repository: StreamRepository,
    liveFallbackGeneration: AtomicInteger,
    replaceGen: AtomicInteger,
    replaceMutex: Mutex,
    isTv: Boolean,
    settings: SettingsStore,
    context: Context,
    activePlayerListenerGeneration: AtomicInteger,
    initialRequest: PlaybackRequest,
    feedbackTracker: FeedbackSupport.Tracker,
    activity: Activity?,
    currentRequest: MutableState<PlaybackRequest>,
    episodesOpen: MutableState<Boolean>,
    switchingMedia: MutableState<Boolean>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    availableStreams: MutableState<List<StreamItem>>,
    hiddenIncompatibleCount: MutableState<Int>,
    pendingLiveFallbackJob: MutableState<Job?>,
    player: MutableState<ExoPlayer>,
    playerError: MutableState<String?>,
    mimeHealAttempted: MutableState<Boolean>,
    streamsJob: MutableState<Job?>,
    attemptedLiveSourceIds: MutableState<Set<String>>,
    attemptedVodSourceUrls: MutableState<Set<String>>,
    resumeOfferMs: MutableState<Long?>,
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    showControls: MutableState<Boolean>,
    controlsTick: MutableIntState,
    errorListener: Player.Listener,
    speed: MutableFloatState,
    playerView: MutableState<PlayerView?>,
) {
    // The row renders eps[index]; ep is that same episode.
    PlayerScreenItemContent(
        eps, disposed, ioScope, repository, liveFallbackGeneration, replaceGen, replaceMutex, isTv, settings, context,
        activePlayerListenerGeneration, initialRequest, feedbackTracker, activity, currentRequest, episodesOpen,
        switchingMedia, indicator, indicatorTick, availableStreams, hiddenIncompatibleCount, pendingLiveFallbackJob,
        player, playerError, mimeHealAttempted, streamsJob, attemptedLiveSourceIds, attemptedVodSourceUrls, resumeOfferMs,
        autoplayNext, nextEpisodeSuggestion, resolvedSubs, subsAttached, showControls, controlsTick, errorListener, speed,
        playerView,
    )(this, index)
}
