/*
 * Finishes a live fallback by checking that the result is still current and then either switching
 * to the chosen source or reporting that none exist. It reads selected when invoked, so it uses
 * whatever the search stored there beforehand. The result counts as stale if the screen is
 * disposed, the fallback generation has moved on, or the request or player differs from the start
 * snapshots, and a stale result is dropped without side effects. Otherwise it hands every shared
 * playback state holder, job slot, mutex and listener to switchSource along with the item, and
 * this class only guards and dispatches. After a non-stale run it clears pendingLiveFallbackJob.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * generation, requestAtStart and playerAtStart are snapshots taken when the fallback started; the
 * remaining parameters are shared live state that invoke checks or forwards to switchSource.
 */
internal class MobileLiveFallbackSwitch(
    private val disposed: AtomicBoolean,
    private val liveFallbackGeneration: AtomicInteger,
    private val generation: Int,
    private val requestAtStart: PlaybackRequest,
    private val playerAtStart: ExoPlayer,
    private val selected: Ref.ObjectRef<StreamItem?>,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val player: MutableState<ExoPlayer>,
    private val isTv: Boolean,
    private val pendingLiveFallbackJob: MutableState<Job?>,
    private val sourcesOpen: MutableState<Boolean>,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
    private val replaceGen: AtomicInteger,
    private val ioScope: CoroutineScope,
    private val replaceMutex: Mutex,
    private val repository: StreamRepository,
    private val playerError: MutableState<String?>,
    private val mimeHealAttempted: MutableState<Boolean>,
    private val streamsJob: MutableState<Job?>,
    private val availableStreams: MutableState<List<StreamItem>>,
    private val attemptedLiveSourceIds: MutableState<Set<String>>,
    private val attemptedVodSourceUrls: MutableState<Set<String>>,
    private val resumeOfferMs: MutableState<Long?>,
    private val autoplayNext: MutableState<Video?>,
    private val nextEpisodeSuggestion: MutableState<Video?>,
    private val resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    private val settings: SettingsStore,
    private val context: Context,
    private val subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    private val showControls: MutableState<Boolean>,
    private val controlsTick: MutableIntState,
    private val activePlayerListenerGeneration: AtomicInteger,
    private val errorListener: androidx.media3.common.Player.Listener,
    private val speed: MutableFloatState,
    private val playerView: MutableState<PlayerView?>,
) {
    // As an operator, an instance can be called directly, for example switch(), from a coroutine.
    suspend operator fun invoke() {
        // Stale if the screen is gone, a newer fallback started, or the request/player changed meanwhile.
        if (disposed.get() || liveFallbackGeneration.get() != generation) return
        // The request is compared with equals, so a new but equal request still passes. The player
        // is compared by identity, so any replacement ExoPlayer instance makes this result stale.
        if (currentRequest.value != requestAtStart || player.value !== playerAtStart) return
        // A non-null selection is passed as the final argument to switchSource, together with all
        // the shared state in the order that function takes it; a null selection falls through to
        // the run block.
        selected.element?.let { item ->
            switchSource(isTv, liveFallbackGeneration, pendingLiveFallbackJob, currentRequest, sourcesOpen, indicator, indicatorTick, player, disposed, replaceGen, ioScope, replaceMutex, repository, playerError, mimeHealAttempted, streamsJob, availableStreams, attemptedLiveSourceIds, attemptedVodSourceUrls, resumeOfferMs, autoplayNext, nextEpisodeSuggestion, resolvedSubs, settings, context, subsAttached, showControls, controlsTick, activePlayerListenerGeneration, errorListener, speed, playerView, item)
        } ?: run {
            // Sets both the stored error text and a transient indicator message; pokeIndicator
            // also receives indicatorTick.
            playerError.value = "No other sources available"; pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("No other sources available"))
        }
        // The early returns skip this line, so a stale run leaves untouched any job reference that
        // a newer fallback may have stored.
        pendingLiveFallbackJob.value = null
    }
}
