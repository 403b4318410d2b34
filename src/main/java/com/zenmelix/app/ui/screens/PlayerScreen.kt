/*
 * Runs a full-screen video player in Compose. PlayerScreen takes the staged request once and
 * either shows a "nothing to play" box or hands a non-null request to PlayerScreenContent. That
 * composable keeps all session state in remembered state holders and builds the first ExoPlayer.
 * It passes the same holders to package-level helpers (startup, source switching, failover, stall
 * monitors, subtitle loading, gestures, TV keys), which read and write them while the UI redraws
 * from them. Background work runs in LaunchedEffect blocks keyed on the player, the stream URL or
 * the video id, each wrapped in onMain; SideEffectCallbacks publishes the failover, heal and tail
 * callbacks the error listener calls, and teardown happens in DisposableEffect disposals.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.MainActivity
import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.PlaybackBridge
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SegmentType
import com.zenmelix.app.data.SkipSegment
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.data.Video
import com.zenmelix.app.data.scrobble.ScrobbleManager
import com.zenmelix.app.data.simkl.SimklManager
import com.zenmelix.app.data.subtitleLangMatches
import com.zenmelix.app.data.trakt.TraktManager
import com.zenmelix.app.ui.components.DownloadConfirmDialog
import com.zenmelix.app.ui.components.GlassIconButton
import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.screens.player.PillBarButton
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.PlayerSourcesContent
import com.zenmelix.app.ui.screens.player.ResumePromptDialog
import com.zenmelix.app.ui.screens.player.SleepTimerButton
import com.zenmelix.app.ui.screens.player.SlimSeekBar
import com.zenmelix.app.ui.screens.player.SpeedMenuButton
import com.zenmelix.app.ui.screens.player.TimeChip
import com.zenmelix.app.ui.screens.player.TrackOption
import com.zenmelix.app.ui.screens.player.formatMs
import com.zenmelix.app.ui.screens.player.mergePlayerSourceSet
import com.zenmelix.app.ui.screens.player.speedLabel
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.isTelevision
import com.zenmelix.app.ui.tv.tvFocusRing
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The video player. It plays the request staged in [repository] (repository.pendingPlayback, set
 * by whoever opened the player) and [onBack] leaves it. Starting (stream pick, saved position,
 * resume offer), subtitles, audio, speed, sleep timer, episodes, sources, failover, live zapping,
 * PiP and the background session are done by the pieces in this package that it wires together.
 */
@Composable
fun PlayerScreen(repository: StreamRepository, onBack: () -> Unit) {
    // remember runs consumePendingPlayback only on the first composition, so recompositions keep
    // the same request instead of asking the repository again.
    val initialRequest = remember { repository.consumePendingPlayback() }
    // With nothing staged, the screen returns here, so none of PlayerScreenContent's state, player
    // or effects are ever created.
    if (initialRequest == null) {
        Box(Modifier.fillMaxSize().background(Color.Black)) { NothingToPlay(onBack) }
        return
    }
    // Moving the body into its own composable lets every line there use the request as non-null,
    // and keeps the early return above free of effects.
    PlayerScreenContent(repository, initialRequest, onBack)
}

/**
 * Owns one playback session. It remembers the state holders, creates the first ExoPlayer with a
 * guarded listener, starts the effects that load sources, subtitles and skip segments and watch
 * for stalls, and draws the video, gestures, controls, overlays and sheets from that state.
 * Helpers replace player.value and currentRequest.value when the stream or episode changes, and
 * effects keyed on those values restart for the new pair.
 */
@Composable
private fun PlayerScreenContent(repository: StreamRepository, initialRequest: PlaybackRequest, onBack: () -> Unit) {
    val context = LocalContext.current
    // findActivity may give null, so every later use goes through activity?. or a safe cast.
    val activity = remember(context) { context.findActivity() }
    val settings = repository.settings
    // isTv splits behaviour throughout: TV gets key handling, a focusable seek bar and a fixed
    // 5-second auto-hide, while phones get gestures, the lock, PiP and forced landscape.
    val isTv = remember(context) { context.isTelevision() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // ---- session-wide objects
    val disposed = remember { AtomicBoolean(false) }
    // A SupervisorJob keeps one failed IO job from cancelling its siblings. The scope is not bound
    // to composition; onDispose cancels it 10 seconds after the screen goes.
    val ioScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    // Bound to composition, so work launched here (the bridge's next episode, deleting a saved
    // position) stops when the screen leaves.
    val uiScope = rememberCoroutineScope()
    // The four counters are shared with the replace, live-fallback, listener and subtitle-shift
    // helpers. Being atomic, they can be read and changed from IO coroutines and player callbacks
    // as well as the main thread.
    val replaceGen = remember { AtomicInteger(0) }
    val liveFallbackGeneration = remember { AtomicInteger(0) }
    // Passed, with the disposed flag, to guardedPlayerListener when the first player is built, and
    // to every helper that builds a replacement player.
    val activePlayerListenerGeneration = remember { AtomicInteger(0) }
    val subtitleShiftGeneration = remember { AtomicInteger(0) }
    // A single mutex that the episode, source, zap, failover and live-stall helpers all receive.
    val replaceMutex = remember { Mutex() }
    // One holder reached from gestures, the progress loop, applyVolumeBoost and the teardown.
    val boostHolder = remember { BoostHolder() }
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // If getStreamMaxVolume throws, 15 is used as the maximum.
    val maxVolume = remember { runCatching { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }.getOrDefault(15) }
    // Each outcome the tracker reports is sent from ioScope. The application context is used, so
    // the send does not hold this screen's activity.
    val feedbackTracker = remember {
        FeedbackSupport.Tracker().apply {
            sink = { outcome -> ioScope.launch { sendPlaybackFeedback(context.applicationContext, outcome, repository) } }
        }
    }
    // Both scrobble services share the screen's IO scope, so their calls outlive the screen only
    // for the 10-second grace period before that scope is cancelled.
    val scrobbler = remember { ScrobbleManager(listOf(TraktManager(settings), SimklManager(settings)), ioScope) }
    // A one-shot signal shared by playerScreenStartup and playerScreenSubsLoader. Once completed,
    // it stays completed for the whole session.
    val initialSubsSignal = remember { CompletableDeferred<Unit>() }

    // ---- playback state
    val currentRequest = remember { mutableStateOf(initialRequest) }
    // A non-null message shows the error panel, hides the buffering spinner and changes what Back
    // does on TV.
    val playerError = remember { mutableStateOf<String?>(null) }
    // Becomes a key of the subtitle-attach effect, so flipping it reruns subtitleAttachOnPrepare.
    val initialPrepareDone = remember { mutableStateOf(false) }
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    val mimeHealAttempted = remember { mutableStateOf(false) }
    // These slots start as null. SideEffectCallbacks fills them on entry and empties them on exit,
    // so the error listener and monitors only get a callback while the screen is composed.
    val healOnFormatError = remember { mutableStateOf<((PlaybackException) -> Unit)?>(null) }
    val armNextEpisodeAtTail = remember { mutableStateOf<(() -> Boolean)?>(null) }
    val autoFailoverCount = remember { mutableStateOf(0) }
    val failoverToNextSource = remember { mutableStateOf<((Int) -> Unit)?>(null) }
    // Built once from the initial request. The same instance is handed to every helper that
    // creates a new player, so errors from any player reach the same shared state.
    val errorListener = remember {
        PlayerErrorListener(
            disposed, initialRequest, isTv, feedbackTracker, mimeHealAttempted, healOnFormatError,
            armNextEpisodeAtTail, autoFailoverCount, failoverToNextSource, playerError, activity,
        )
    }
    // Helpers swap player.value for a new ExoPlayer on a source or episode change. Effects keyed
    // on player.value then restart for the new instance.
    val player = remember {
        mutableStateOf(
            buildExo(settings, context, isTv, initialRequest).also {
                // The error listener is attached through guardedPlayerListener, together with the
                // generation counter and the disposed flag.
                it.addListener(guardedPlayerListener(activePlayerListenerGeneration, disposed, errorListener))
            },
        )
    }
    // Position, duration, playing and buffering are written by playerProgressLoop and only read by
    // the UI.
    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    // Starts true, so the spinner shows from the first frame until the progress loop reports
    // otherwise.
    val isBuffering = remember { mutableStateOf(true) }
    val hasStartedPlayback = remember { mutableStateOf(false) }
    val speed = remember { mutableFloatStateOf(1f) }
    // A non-null value opens ResumePromptDialog and counts toward dialogOpen, which changes the TV
    // key handler.
    val resumeOfferMs = remember { mutableStateOf<Long?>(null) }
    val progressSeekAppliedFor = remember { mutableStateOf<String?>(null) }

    // ---- controls and overlays
    val showControls = remember { mutableStateOf(true) }
    // Bumping this key restarts the auto-hide effect, so each interaction pushes the hide back.
    val controlsTick = remember { mutableIntStateOf(0) }
    val locked = remember { mutableStateOf(false) }
    val indicator = remember { mutableStateOf<PlayerIndicator?>(null) }
    // IndicatorOverlay restarts its 1.4-second fade whenever this tick changes, so bumping it
    // shows the same message again with a fresh timer.
    val indicatorTick = remember { mutableIntStateOf(0) }
    // Read by the hold-for-speed overlay: with the start value the overlay reads "2× ▶▶".
    val holdSpeedStep = remember { mutableIntStateOf(2) }
    val holdSpeedActive = remember { mutableStateOf(false) }
    val volumeBoost = remember { mutableFloatStateOf(0f) }
    val volumePercent = remember { mutableIntStateOf(0) }
    // Indexes RESIZE_MODES. The button cycles it modulo the list size, and the view's update block
    // applies it.
    val resizeModeIndex = remember { mutableIntStateOf(0) }
    val speedMenuOpen = remember { mutableStateOf(false) }
    val sleepMenuOpen = remember { mutableStateOf(false) }
    // Wall-clock time in epoch milliseconds; 0L stands for no timed sleep. It is set to 0 whenever
    // "end of episode" or "off" is chosen.
    val sleepDeadlineMs = remember { mutableStateOf(0L) }
    val sleepRemainingSec = remember { mutableStateOf(0) }
    val sleepAtEpisodeEnd = remember { mutableStateOf(false) }
    val seekbarFocused = remember { mutableStateOf(false) }
    val transportFocused = remember { mutableStateOf(false) }
    val focusedAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val playPauseFocus = remember { FocusRequester() }
    val firstRowFocus = remember { FocusRequester() }
    val firstResultFocus = remember { FocusRequester() }
    // The screen itself takes focus, so the remote's keys reach it while no control is focused.
    val rootFocus = remember { FocusRequester() }

    // ---- seek check
    val pendingSeekVerifyTargetMs = remember { mutableLongStateOf(-1L) }
    val pendingSeekVerifyVideoId = remember { mutableStateOf<String?>(null) }
    val pendingSeekVerifyStreamUrl = remember { mutableStateOf<String?>(null) }
    val pendingSeekVerifyAtMs = remember { mutableLongStateOf(0L) }
    // Starts from the hosts saved in settings. The seek helpers and the progress loop share and
    // update it for this session.
    val sessionUnseekableHosts = remember { mutableStateOf(settings.unseekableHosts) }

    // ---- sources, episodes, live
    val availableStreams = remember {
        // Seeds the list from the request's own streams merged into an empty set. The last flag is
        // true only for live playback on a phone.
        mutableStateOf(mergePlayerSourceSet(emptyList(), initialRequest.streams, initialRequest.isLive && !isTv))
    }
    // Fed by the stream refreshers and the replace helpers; it is not read in this file.
    val hiddenIncompatibleCount = remember { mutableStateOf(0) }
    val streamsJob = remember { mutableStateOf<Job?>(null) }
    val streamsLoading = remember { mutableStateOf(false) }
    val sourcesOpen = remember { mutableStateOf(false) }
    val attemptedLiveSourceIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Seeded with the URL already playing, so it starts out marked as tried.
    val attemptedVodSourceUrls = remember { mutableStateOf(setOf(initialRequest.streamUrl)) }
    val pendingLiveFallbackJob = remember { mutableStateOf<Job?>(null) }
    val liveRebufferRecoveries = remember { mutableIntStateOf(0) }
    val addonLogos = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val downloadStream = remember { mutableStateOf<StreamItem?>(null) }
    val episodesOpen = remember { mutableStateOf(false) }
    val switchingMedia = remember { mutableStateOf(false) }
    // coerceAtLeast(1) turns a season of 0 or below (as for movies or live) into season 1 for the
    // episode sheet.
    val selSeason = remember { mutableStateOf(initialRequest.season.coerceAtLeast(1)) }
    val autoplayNext = remember { mutableStateOf<Video?>(null) }
    val nextEpisodeSuggestion = remember { mutableStateOf<Video?>(null) }
    val autoplayArmedFor = remember { mutableStateOf<String?>(null) }
    val autoplayCountdown = remember { mutableIntStateOf(0) }
    val endedHandledFor = remember { mutableStateOf<String?>(null) }
    val skipSegments = remember { mutableStateOf<List<SkipSegment>>(emptyList()) }
    val activeSegment = remember { mutableStateOf<SkipSegment?>(null) }
    val zapping = remember { mutableStateOf(false) }
    // Read once per screen; a null channel list becomes empty, so the TV key handler never sees
    // null.
    val zapChannels = remember { repository.pendingTvChannels.orEmpty() }

    // ---- tracks and subtitles
    val trackTick = remember { mutableIntStateOf(0) }
    val userPickedAudio = remember { mutableStateOf(false) }
    val tracksOpen = remember { mutableStateOf(false) }
    // "subs" opens the in-screen subtitle panel and "audio" opens the audio bottom sheet, while
    // tracksOpen decides whether either is shown.
    val tracksMode = remember { mutableStateOf("subs") }
    val resolvedSubs = remember { mutableStateOf<List<ResolvedSubtitle>>(emptyList()) }
    // The loader writes the raw list. subtitleShiftSync derives resolvedSubs from it with the
    // subtitle offset applied, and loadedUrls below is built from the raw list.
    val rawResolvedSubs = remember { mutableStateOf<List<ResolvedSubtitle>>(emptyList()) }
    // Records an attachment together with the ExoPlayer instance and a string, so it can be
    // compared against the current player after a replacement.
    val subsAttached = remember { mutableStateOf<Pair<ExoPlayer, String>?>(null) }
    val addedSubs = remember { mutableStateOf<List<Subtitle>>(emptyList()) }
    // Per-video subtitle lists, cleared whenever the video id changes before loadPlavioSubtitles
    // fills them again.
    val plavioSubs = remember { mutableStateOf<List<Subtitle>>(emptyList()) }
    val plavioAutoSub = remember { mutableStateOf<Subtitle?>(null) }
    val subLoadError = remember { mutableStateOf(false) }
    val subResolveAll = remember { mutableStateOf(false) }
    val subsCapped = remember { mutableStateOf(false) }
    val subReloadTick = remember { mutableIntStateOf(0) }
    // Set from the panel and the search sheet, and read by subtitleAttachOnPrepare.
    val pendingDefaultSubUrl = remember { mutableStateOf<String?>(null) }
    val panelPickedUrl = remember { mutableStateOf<String?>(null) }
    val panelLang = remember { mutableStateOf<String?>(null) }
    val subSearchOpen = remember { mutableStateOf(false) }
    val subSearchLoading = remember { mutableStateOf(false) }
    val subSearchError = remember { mutableStateOf<String?>(null) }
    val subSearchResults = remember { mutableStateOf<List<Subtitle>>(emptyList()) }
    // The offset starts from the per-video delay stored in settings for this video id.
    val subOffsetOverrideMs = remember { mutableLongStateOf(settings.subtitleDelayMsFor(initialRequest.videoId)) }
    // Null while there are no captured cues; the subtitle panel fills it together with
    // capturePositionMs and captureLoading.
    val captureCues = remember { mutableStateOf<List<Pair<Long, String>>?>(null) }
    val capturePositionMs = remember { mutableLongStateOf(0L) }
    val captureLoading = remember { mutableStateOf(false) }
    // These mirror the subtitle style settings as state, so panel edits recompose straight away;
    // the panel also receives the player view.
    val subFontSpUi = remember { mutableIntStateOf(settings.subtitleFontSizeSp) }
    val subBoldUi = remember { mutableStateOf(settings.subtitleBold) }
    val subColorUi = remember { mutableIntStateOf(settings.subtitleTextColor) }
    val subEdgeUi = remember { mutableIntStateOf(settings.subtitleEdgeType) }
    val subEdgeColorUi = remember { mutableIntStateOf(settings.subtitleEdgeColor) }
    val subBottomUi = remember { mutableIntStateOf(settings.subtitleBottomOffset) }

    // Collected as state, so entering or leaving PiP recomposes the screen and hides or shows the
    // overlays guarded by !inPip.value.
    val inPip = MainActivity.pipMode.collectAsState()
    val pipDismissCount = MainActivity.pipDismissedCount.collectAsState()
    // Read once at entry. handlePipDismiss compares the live count with this baseline, so
    // dismissals that happened before the screen opened are ignored.
    val pipDismissBaseline = remember { MainActivity.pipDismissedCount.value }

    // The player and request as they are now, for loops that must notice a replacement.
    val latestPlayer: MutableState<ExoPlayer> = player
    val latestRequest: MutableState<PlaybackRequest> = currentRequest

    // Plays another episode of the series (episode list, autoplay, the media session's "next").
    val launchEpisode: (Video) -> Unit = { video ->
        PlayerVideoClickAction(
            video, disposed, ioScope, episodesOpen, switchingMedia, currentRequest, repository, indicator, indicatorTick,
            availableStreams, hiddenIncompatibleCount, replaceGen, liveFallbackGeneration, pendingLiveFallbackJob, player,
            replaceMutex, isTv, playerError, mimeHealAttempted, streamsJob, attemptedLiveSourceIds, attemptedVodSourceUrls,
            resumeOfferMs, autoplayNext, nextEpisodeSuggestion, resolvedSubs, settings, context, subsAttached, showControls,
            controlsTick, activePlayerListenerGeneration, errorListener, speed, playerView,
        )()
    }
    // Kept as updated state, so the bridge always calls the newest lambda. It runs on uiScope and
    // does nothing when nextEpisodeOf gives null.
    val bridgeNext = rememberUpdatedState<() -> Unit> {
        uiScope.launch { nextEpisodeOf(currentRequest.value)?.let(launchEpisode) }
    }
    // Passes every holder a source switch touches, plus the chosen item, to switchSource.
    val switchTo: (StreamItem) -> Unit = { item ->
        switchSource(
            isTv, liveFallbackGeneration, pendingLiveFallbackJob, currentRequest, sourcesOpen, indicator, indicatorTick,
            player, disposed, replaceGen, ioScope, replaceMutex, repository, playerError, mimeHealAttempted, streamsJob,
            availableStreams, attemptedLiveSourceIds, attemptedVodSourceUrls, resumeOfferMs, autoplayNext,
            nextEpisodeSuggestion, resolvedSubs, settings, context, subsAttached, showControls, controlsTick,
            activePlayerListenerGeneration, errorListener, speed, playerView, item,
        )
    }
    // Reads the request when called, not when the lambda was created, so after an episode switch
    // it refreshes the new video's sources.
    val reloadSources: () -> Unit = {
        val r = currentRequest.value
        refreshStreamsBackground(
            ioScope, streamsJob, currentRequest, repository, streamsLoading, disposed, isTv, availableStreams,
            hiddenIncompatibleCount, hasStartedPlayback, sourcesOpen, r.type, r.videoId,
        )
    }

    // ---- callbacks the error listener and the monitors call
    SideEffectCallbacks(
        failoverToNextSource = failoverToNextSource,
        healOnFormatError = healOnFormatError,
        armNextEpisodeAtTail = armNextEpisodeAtTail,
        onFailover = {
            nextSource(
                isTv, settings, availableStreams, currentRequest, attemptedLiveSourceIds, attemptedVodSourceUrls,
                liveFallbackGeneration, ioScope, pendingLiveFallbackJob, player, repository, disposed, sourcesOpen,
                indicator, indicatorTick, replaceGen, replaceMutex, playerError, mimeHealAttempted, streamsJob,
                resumeOfferMs, autoplayNext, nextEpisodeSuggestion, resolvedSubs, context, subsAttached, showControls,
                controlsTick, activePlayerListenerGeneration, errorListener, speed, playerView, streamsLoading,
                hiddenIncompatibleCount, hasStartedPlayback, exhaustLiveFallback = true,
            )
        },
        onHeal = { error ->
            val req = currentRequest.value
            val old = player.value
            ioScope.launch {
                // req and old are captured before the launch, so the probe works on the player
                // that failed. latestRequest and latestPlayer let it see whether a replacement
                // happened while it ran.
                probeAndRecoverPlayer(
                    req, isTv, disposed, latestRequest, latestPlayer, old, error, feedbackTracker, resolvedSubs, settings,
                    context, activePlayerListenerGeneration, errorListener, playerView, player, playerError,
                    autoFailoverCount, failoverToNextSource,
                )
            }
        },
        onTail = {
            isAtEpisodeTail(currentRequest, player, skipSegments) && armNextEpisodeIfEnded(
                settings, currentRequest, endedHandledFor, nextEpisodeSuggestion, autoplayNext, sleepAtEpisodeEnd,
                latestPlayer, indicator, indicatorTick, autoplayArmedFor,
            )
        },
    )

    // ---- screen and session set-up / tear-down
    DisposableEffect(Unit) {
        // Global flags mark the player as open. The PiP stop hook reads player.value when it runs,
        // so it always pauses the current player.
        MainActivity.isPlayerActive = true
        PlaybackBridge.sessionActive = true
        MainActivity.pipEmergencyStop = { runCatching { player.value.pause() } }
        // The returned PlayerActiveDisposable becomes the disposal for this effect.
        PlayerActiveDisposable()
    }
    // Separate Unit-keyed effects each own a single disposal: stopping background playback and
    // reporting feedback on exit.
    DisposableEffect(Unit) { PlaybackStopDisposable(isTv, context) }
    DisposableEffect(Unit) { FeedbackExitDisposable(feedbackTracker) }
    DisposableEffect(Unit) {
        val window = activity?.window
        // Without an activity window there is no controller, and both the bar hiding and the
        // orientation change are skipped.
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        controller?.let {
            // Bars reappear briefly on a swipe and hide again; they stay hidden until the teardown
            // object runs.
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            it.hide(WindowInsetsCompat.Type.systemBars())
        }
        // TV keeps its orientation; phones lock to landscape but follow the sensor between its two
        // sides.
        if (!isTv) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // The teardown gets this effect scope, the window, the controller and the latest-player
        // and latest-request references, so it works on whatever player is current at exit.
        val teardown = PlayerScreenDisposable(
            disposed, ioScope, latestPlayer, this, window, activity, controller, liveFallbackGeneration,
            pendingLiveFallbackJob, latestRequest, repository, context, scrobbler, boostHolder,
        )
        // Teardown runs first, while ioScope is still alive, so the saves and scrobbles it starts
        // can launch there.
        onDispose {
            teardown.dispose()
            PlaybackBridge.sessionActive = false
            // The request was consumed on entry; the replace steps staged their own, which go too.
            if (repository.pendingPlayback === currentRequest.value) repository.pendingPlayback = null
            // The scope's saves and the last scrobble get a moment to finish before it goes.
            CoroutineScope(Dispatchers.IO).launch { delay(10_000L); ioScope.cancel() }
        }
    }
    // Position saves when the app goes to the background; playback itself goes on (PiP, service).
    DisposableEffect(lifecycleOwner) {
        // ON_STOP is when the app leaves the foreground. The save goes through the latest
        // references, so it stores the current video's position even after switches.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) savePosition(latestPlayer, latestRequest, ioScope, repository, context)
        }
        // Keyed on the lifecycle owner: a new owner removes the old observer before adding a fresh
        // one.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Tracks changed: menus rebuild their options.
    DisposableEffect(player.value) {
        val p = player.value
        val listener = object : Player.Listener {
            // Only a counter is bumped; the remembered option lists keyed on it rebuild on the
            // next recomposition.
            override fun onTracksChanged(tracks: Tracks) { trackTick.intValue++ }
        }
        p.addListener(listener)
        playerView.value?.let { if (it.player !== p) it.player = p }
        onDispose { p.removeListener(listener) }
    }

    // ---- start and background work
    LaunchedEffect(Unit) {
        // Runs once at entry, on the main thread.
        onMain {
            playerScreenStartup(
                initialRequest, disposed, repository, isTv, settings, playerError, initialPrepareDone, player, playerView,
                context, activePlayerListenerGeneration, errorListener, currentRequest, initialSubsSignal, resolvedSubs,
                subsAttached, trackTick, availableStreams, hiddenIncompatibleCount, ioScope, streamsJob, streamsLoading,
                hasStartedPlayback, sourcesOpen, speed, mimeHealAttempted, resumeOfferMs, showControls,
            )
        }
    }
    LaunchedEffect(Unit) {
        onMain {
            // Fetches the full source list in the background once at start, independent of the
            // initial prepare.
            refreshStreamsOnStart(
                ioScope, streamsJob, currentRequest, repository, streamsLoading, disposed, isTv, availableStreams,
                hiddenIncompatibleCount, hasStartedPlayback, sourcesOpen,
            )
        }
    }
    // Logo loading is best-effort: any failure is swallowed and the map stays empty.
    LaunchedEffect(Unit) { onMain { runCatching { loadPlayerAddonLogos(repository, addonLogos) } } }
    // runCatching covers the case where the requester is not yet attached to a focusable node, in
    // which requestFocus throws.
    LaunchedEffect(Unit) { onMain { runCatching { rootFocus.requestFocus() } } }
    LaunchedEffect(Unit) {
        onMain {
            // Lives as long as the screen and receives player and currentRequest as state holders,
            // so it follows replacements without restarting.
            playerProgressLoop(
                feedbackTracker, settings, scrobbler, isTv, player, positionMs, durationMs, isPlaying, hasStartedPlayback,
                isBuffering, audioManager, maxVolume, volumeBoost, volumePercent, currentRequest, progressSeekAppliedFor,
                pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl, playerError,
                pendingSeekVerifyAtMs, sessionUnseekableHosts, indicator, indicatorTick, boostHolder, skipSegments,
                activeSegment, endedHandledFor, nextEpisodeSuggestion, autoplayNext, sleepAtEpisodeEnd, latestPlayer,
                autoplayArmedFor,
            )
        }
    }
    LaunchedEffect(Unit) {
        onMain {
            // A single Unit-keyed collector serves seek requests for every player through the
            // player state holder.
            listenForPlayerSeekRequests(
                autoplayNext, nextEpisodeSuggestion, player, settings, currentRequest, pendingSeekVerifyTargetMs,
                pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl, sessionUnseekableHosts, indicator, indicatorTick,
                pendingSeekVerifyAtMs,
            )
        }
    }
    // Runs for the whole session; the collector reads the player through its state holder.
    LaunchedEffect(Unit) { onMain { PipToggleCollector(player).run() } }
    // Keyed on the dismiss count, so each dismissal reruns the check against the baseline.
    LaunchedEffect(pipDismissCount.value) { onMain { handlePipDismiss(pipDismissBaseline, onBack, pipDismissCount) } }
    // Reapplies the subtitle style when PiP mode flips or a new PlayerView appears.
    LaunchedEffect(inPip.value, playerView.value) { onMain { subtitleStyleUpdate(inPip, showControls, playerView, settings) } }
    // Two keys with different scopes: requestKey changes on every stream switch, videoKey only
    // when the title or episode changes. A source switch inside one episode reruns only the
    // requestKey effects.
    val requestKey = currentRequest.value.streamUrl
    val videoKey = currentRequest.value.videoId
    // Each new stream URL starts a new feedback attempt.
    LaunchedEffect(requestKey) { onMain { beginFeedbackAttempt(feedbackTracker, currentRequest) } }
    // The media-session bridge is rebuilt when the player, the stream, the title or the episode
    // count changes.
    LaunchedEffect(player.value, requestKey, currentRequest.value.title, currentRequest.value.episodes.size) {
        onMain {
            attachPlaybackBridge(isTv, context, currentRequest, player, bridgeNext)
        }
    }
    LaunchedEffect(videoKey) { onMain { PlayerMetaRefresher(disposed, feedbackTracker, currentRequest, repository).run() } }
    // Segments are reloaded per video id; the progress loop then sets activeSegment from them.
    LaunchedEffect(videoKey) { onMain { loadSkipSegments(currentRequest.value, skipSegments) } }
    LaunchedEffect(videoKey) {
        onMain {
            subtitleShiftSync(
                settings, currentRequest, subOffsetOverrideMs, rawResolvedSubs, subtitleShiftGeneration, ioScope, disposed,
                context, resolvedSubs,
            )
        }
    }
    LaunchedEffect(videoKey) {
        onMain {
            // Cleared first, so the previous episode's lists don't show while the new ones load; a
            // failed load leaves them empty.
            plavioSubs.value = emptyList()
            plavioAutoSub.value = null
            runCatching { loadPlavioSubtitles(repository, disposed, settings, currentRequest, plavioSubs, plavioAutoSub) }
        }
    }
    // Reloads when the stream changes, a subtitle is added, the auto subtitle arrives or the panel
    // asks for a reload through subReloadTick.
    LaunchedEffect(requestKey, addedSubs.value, plavioAutoSub.value, subReloadTick.intValue) {
        onMain {
            playerScreenSubsLoader(
                disposed, initialSubsSignal, settings, context, isTv, subtitleShiftGeneration, currentRequest, plavioAutoSub,
                addedSubs, subLoadError, resolvedSubs, rawResolvedSubs, subResolveAll, subsCapped, repository,
                subOffsetOverrideMs,
            )
        }
    }
    // Reruns when the first prepare finishes, the resolved list changes or the player is replaced,
    // so subtitles reach each new player.
    LaunchedEffect(initialPrepareDone.value, resolvedSubs.value, player.value) {
        onMain {
            subtitleAttachOnPrepare(
                disposed, initialPrepareDone, resolvedSubs, pendingDefaultSubUrl, subsAttached, player, currentRequest, isTv,
                settings, context, trackTick,
            )
        }
    }
    LaunchedEffect(tracksOpen.value, tracksMode.value, subsCapped.value) {
        onMain {
            // Bumps subReloadTick from the panel's open state, mode and cap flag.
            playerScreenSubReloadTick(tracksOpen, tracksMode, subsCapped, subResolveAll, subReloadTick)
        }
    }
    // Per player, because the listener has to be registered on each new instance.
    LaunchedEffect(player.value) { onMain { registerAudioTrackListener(settings, userPickedAudio, player, trackTick) } }
    // The three monitors are keyed on player and stream. A switch cancels the running monitors and
    // starts fresh ones, so no monitor keeps watching a replaced player.
    LaunchedEffect(player.value, requestKey) {
        onMain {
            monitorVodStall(
                replaceGen, disposed, latestPlayer, latestRequest, feedbackTracker, currentRequest, player, skipSegments,
                settings, endedHandledFor, nextEpisodeSuggestion, autoplayNext, sleepAtEpisodeEnd, indicator, indicatorTick,
                autoplayArmedFor, autoFailoverCount, failoverToNextSource, playerError,
            )
        }
    }
    LaunchedEffect(player.value, requestKey) {
        onMain {
            liveStartupWatchdog(
                isTv, replaceGen, disposed, latestPlayer, latestRequest, currentRequest, player, autoFailoverCount,
                failoverToNextSource, playerError,
            )
        }
    }
    LaunchedEffect(player.value, requestKey) {
        onMain {
            monitorLiveStall(
                isTv, disposed, latestPlayer, latestRequest, currentRequest, player, liveRebufferRecoveries, indicator,
                indicatorTick, settings, availableStreams, attemptedLiveSourceIds, attemptedVodSourceUrls,
                liveFallbackGeneration, ioScope, pendingLiveFallbackJob, repository, sourcesOpen, replaceGen, replaceMutex,
                playerError, mimeHealAttempted, streamsJob, resumeOfferMs, autoplayNext, nextEpisodeSuggestion,
                resolvedSubs, context, subsAttached, showControls, controlsTick, activePlayerListenerGeneration,
                errorListener, speed, playerView, streamsLoading, hiddenIncompatibleCount, hasStartedPlayback,
            )
        }
    }
    // Once the player reports playing again, the live rebuffer recovery count goes back to zero.
    LaunchedEffect(isPlaying.value) { onMain { if (isPlaying.value) resetLiveRebufferRecoveries(liveRebufferRecoveries) } }
    // Each new deadline cancels the previous countdown and starts one for the new value.
    LaunchedEffect(sleepDeadlineMs.value) { onMain { sleepTimerLoop(sleepDeadlineMs, sleepRemainingSec, latestPlayer, indicator, indicatorTick) } }
    // Keyed on autoplayNext, so clearing it (Play now, Cancel) cancels a running countdown.
    LaunchedEffect(autoplayNext.value) {
        onMain {
            if (autoplayNext.value != null) {
                runAutoplayCountdown(
                    disposed, latestRequest, autoplayNext, autoplayArmedFor, autoplayCountdown, ioScope, episodesOpen,
                    switchingMedia, currentRequest, repository, indicator, indicatorTick, availableStreams,
                    hiddenIncompatibleCount, replaceGen, liveFallbackGeneration, pendingLiveFallbackJob, player, replaceMutex,
                    isTv, playerError, mimeHealAttempted, streamsJob, attemptedLiveSourceIds, attemptedVodSourceUrls,
                    resumeOfferMs, nextEpisodeSuggestion, resolvedSubs, settings, context, subsAttached, showControls,
                    controlsTick, activePlayerListenerGeneration, errorListener, speed, playerView,
                )
            }
        }
    }
    // The auto-hide effect is keyed on any panel open, so opening a panel cancels a pending hide.
    val anyPanelOpen = tracksOpen.value || sourcesOpen.value || episodesOpen.value || subSearchOpen.value
    LaunchedEffect(showControls.value, controlsTick.intValue, isPlaying.value, anyPanelOpen) {
        onMain {
            // On phones hideControlsAfterDelay also gets the lock state. Any key change
            // (controlsTick bump, pause, panel) cancels the wait and starts it over.
            if (isPlaying.value && !anyPanelOpen && !isTv) hideControlsAfterDelay(showControls, locked)
            // On TV a key press that bumps controlsTick restarts the 5 seconds. For example, a
            // press 3 s after the controls appear keeps them until 8 s.
            if (isPlaying.value && !anyPanelOpen && isTv && showControls.value) {
                delay(5_000L)
                showControls.value = false
            }
        }
    }
    // When a subtitle search starts loading, its sheet opens even if it was closed.
    LaunchedEffect(subSearchLoading.value) { onMain { if (subSearchLoading.value) subSearchOpen.value = true } }
    LaunchedEffect(tracksOpen.value, tracksMode.value, trackTick.intValue) {
        onMain {
            if (tracksOpen.value) {
                // Only while the panel is open; reruns on every track change, so the panel's pick
                // and focus follow the player.
                syncTrackSelection(
                    trackOptions(player.value, C.TRACK_TYPE_TEXT), isTv, tracksMode, panelPickedUrl, firstRowFocus,
                )
            }
        }
    }
    // Reapplies the boost each time the gesture changes its amount.
    LaunchedEffect(volumeBoost.floatValue) { onMain { applyVolumeBoost(boostHolder, player, volumeBoost) } }
    // Bumping on each new player rebuilds the option lists even before the new player reports any
    // track change.
    LaunchedEffect(player.value) { onMain { trackTick.intValue++ } }

    // ---- derived track data (rebuilt on every track change)
    val tick = trackTick.intValue
    // Rebuilt only when the track tick or the player changes, not on each position update.
    val textOpts = remember(tick, player.value) { trackOptions(player.value, C.TRACK_TYPE_TEXT) }
    val audioOpts = remember(tick, player.value) { trackOptions(player.value, C.TRACK_TYPE_AUDIO) }
    val allSubs = panelSubs(currentRequest, plavioSubs, addedSubs, subSearchResults)
    val loadedUrls = rawResolvedSubs.value.map { it.sub.url }.toSet()
    // Embedded means text tracks whose id matches no loaded subtitle URL, i.e. tracks the stream
    // carries itself.
    val embedded = textOpts.filter { panelTrackId(it) !in loadedUrls }
    val selectedText = textOpts.firstOrNull { it.selected }
    // A URL picked in the panel wins over the player's selected track, so the panel marks the pick
    // before the player has switched.
    val selectedSubUrl = panelPickedUrl.value ?: selectedText?.let { panelTrackId(it) }
    // Counts entries per language key in first-seen order, then orders by the position of the
    // first preferred language that matches; unmatched keys get Int.MAX_VALUE, and ties go to the
    // higher count. For example, prefs [en, fr] and counts de:5, fr:2, en:1 give en, fr, de.
    val sortedLangs = remember(allSubs, embedded) {
        val counts = LinkedHashMap<String, Int>()
        allSubs.forEach { counts[subtitleLangKey(it.lang)] = (counts[subtitleLangKey(it.lang)] ?: 0) + 1 }
        embedded.forEach { opt ->
            val key = subtitleLangKey(opt.group.getFormat(opt.trackIndex).language)
            counts[key] = (counts[key] ?: 0) + 1
        }
        val prefs = settings.subtitleLanguages
        counts.entries.sortedWith(
            compareBy<Map.Entry<String, Int>> { e -> prefs.indexOfFirst { subtitleLangMatches(e.key, it) }.let { if (it < 0) Int.MAX_VALUE else it } }
                .thenByDescending { it.value },
        ).map { it.key to it.value }
    }
    // The language comes from the selected track's format; failing that, from the subtitle whose
    // URL is selected.
    val selectedLang = selectedText?.let { subtitleLangKey(it.group.getFormat(it.trackIndex).language) }
        ?: selectedSubUrl?.let { url -> allSubs.firstOrNull { it.url == url }?.let { subtitleLangKey(it.lang) } }
    // Fallback order: the panel's choice, then the selected language, then the first listed
    // language that matches a preference, then the first listed language. With no subtitles at all
    // it stays null.
    val activeLang = panelLang.value ?: selectedLang
        ?: sortedLangs.firstOrNull { (l, _) -> settings.subtitleLanguages.any { subtitleLangMatches(l, it) } }?.first
        ?: sortedLangs.firstOrNull()?.first
    // With no active language both filters give empty lists.
    val langSubs = allSubs.filter { activeLang != null && subtitleLangKey(it.lang) == activeLang }
    val langEmbedded = embedded.filter { activeLang != null && subtitleLangKey(it.group.getFormat(it.trackIndex).language) == activeLang }
    // True when the player's selected text track is one of the loaded subtitle files rather than a
    // track the stream carries.
    val selectedIsAddon = selectedText != null && panelTrackId(selectedText) in loadedUrls

    val req = currentRequest.value
    // Computed every recomposition from the current request; null hides the Next button.
    val nextEpisode = nextEpisodeOf(req)
    // Covers panels, the resume prompt and the download dialog, so the TV handler knows when keys
    // belong to a dialog.
    val dialogOpen = anyPanelOpen || resumeOfferMs.value != null || downloadStream.value != null
    // Rebuilt only when dialogOpen flips; the other arguments are state holders, so the handler
    // reads their current values when keys arrive.
    val tvKeys = remember(dialogOpen) {
        PlayerTvKeyHandler(
            dialogOpen, showControls, controlsTick, zapChannels, currentRequest, repository, disposed, ioScope,
            liveFallbackGeneration, pendingLiveFallbackJob, zapping, indicator, indicatorTick, replaceGen, player,
            replaceMutex, isTv, playerError, mimeHealAttempted, streamsJob, availableStreams, attemptedLiveSourceIds,
            attemptedVodSourceUrls, resumeOfferMs, autoplayNext, nextEpisodeSuggestion, resolvedSubs, settings, context,
            subsAttached, activePlayerListenerGeneration, errorListener, speed, playerView, pendingSeekVerifyTargetMs,
            pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl, sessionUnseekableHosts, pendingSeekVerifyAtMs,
            seekbarFocused, focusedAction, transportFocused, playPauseFocus, locked,
        )
    }
    // Every seek from the seek bar and the skip button goes through guardedSeekTo with the seek
    // check state.
    val seekTo: (Long) -> Unit = { target ->
        guardedSeekTo(
            settings, player, currentRequest, pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId,
            pendingSeekVerifyStreamUrl, sessionUnseekableHosts, indicator, indicatorTick, pendingSeekVerifyAtMs, target,
        )
    }
    // Relative seeks go through seekByWithFeedback with the same seek check state.
    val seekBy: (Long) -> Unit = { delta ->
        seekByWithFeedback(
            autoplayNext, nextEpisodeSuggestion, player, settings, currentRequest, pendingSeekVerifyTargetMs,
            pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl, sessionUnseekableHosts, indicator, indicatorTick,
            pendingSeekVerifyAtMs, delta,
        )
    }

    // Order matters: the subtitle or audio panel closes first, the lock blocks leaving, TV hides
    // visible controls unless an error is shown, and only then does the screen leave.
    BackHandler {
        when {
            tracksOpen.value -> tracksOpen.value = false
            locked.value -> pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Locked — tap the lock icon to unlock"))
            isTv && showControls.value && playerError.value == null -> showControls.value = false
            else -> onBack()
        }
    }

    // onPreviewKeyEvent sees keys before focused children, so TV keys reach the handler from the
    // root even while a control has focus.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("player-screen")
            .onPreviewKeyEvent { tvKeys(it) }
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        // Built once per view: Compose draws the controls and spinner, so the built-in controller
        // and buffering spinner are off.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    useController = false
                    setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    // keepScreenOn is read once here, so changing the setting affects the next
                    // view only.
                    keepScreenOn = settings.keepScreenOn
                    this.player = player.value
                    // Publishing the view lets effects restyle subtitles and rebind it to a new
                    // player.
                    playerView.value = this
                    applySubtitleStyle(settings, inPip, this)
                }
            },
            update = { view ->
                if (view.player !== player.value) view.player = player.value
                view.resizeMode = RESIZE_MODES[resizeModeIndex.intValue].first
            },
            onRelease = { view ->
                view.player = null
                if (playerView.value === view) playerView.value = null
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Gestures on the video (taps, double-tap seek, scrubbing, volume/brightness, hold for speed).
        if (!isTv) {
            // Keyed on the lock, so the gesture handler restarts when the screen is locked or
            // unlocked.
            Box(
                Modifier
                    .fillMaxSize()
                    .testTag("player-gestures")
                    .pointerInput(locked.value) {
                        videoGestures(
                            locked, indicator, indicatorTick, activity, audioManager, maxVolume, uiScope, player,
                            holdSpeedStep, holdSpeedActive, volumeBoost, boostHolder, volumePercent, settings,
                            currentRequest, pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId,
                            pendingSeekVerifyStreamUrl, sessionUnseekableHosts, pendingSeekVerifyAtMs, autoplayNext,
                            nextEpisodeSuggestion, showControls, controlsTick,
                        )
                    },
            )
        }

        // The spinner shows while buffering without an error, during an episode switch or during a
        // channel zap.
        if ((isBuffering.value && playerError.value == null) || switchingMedia.value || zapping.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(48.dp), color = LocalPalette.current.accent)
        }
        // Shown only while a long press holds the speed-up.
        if (holdSpeedActive.value) {
            Text(
                "${holdSpeedStep.intValue}× ▶▶",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 24.dp).liquidGlass(RoundedCornerShape(50))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
        // Centred over the video and drawn even when controls are hidden.
        IndicatorOverlay(indicator, indicatorTick, Modifier.align(Alignment.Center))

        // Controls.
        AnimatedVisibility(
            visible = showControls.value && !inPip.value && !locked.value,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize(),
        ) {
            // A translucent scrim over the video; safeDrawingPadding keeps the buttons clear of
            // cutouts and system bars.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.38f)).safeDrawingPadding()) {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp).align(Alignment.TopStart),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlassIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // The series name, when present, is the heading; otherwise the request's
                        // own title.
                        Text(
                            req.seriesName?.takeIf { it.isNotBlank() } ?: req.title,
                            color = textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // Parts are joined with " — ". Season 2, episode 5, episode title "Pilot"
                        // and source "Web" give "S2 · E5 — Pilot — Web". The episode title is
                        // added only when a series name is the heading.
                        val sub = buildList {
                            if (!req.isMovie && req.season > 0 && req.episode > 0) add("S${req.season} · E${req.episode}")
                            req.episodeTitle?.takeIf { it.isNotBlank() && req.seriesName != null }?.let { add(it) }
                            req.sourceName?.takeIf { it.isNotBlank() }?.let { add(it) }
                            req.streamLabel?.takeIf { it.isNotBlank() }?.let { add(it) }
                        }.joinToString(" — ")
                        if (sub.isNotBlank()) {
                            Text(sub, color = textSecondary, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Cycles the mode: from the last index the modulo wraps to 0, and the new
                    // mode's name shows as a notice.
                    GlassIconButton(Icons.Filled.AspectRatio, "Picture size: ${RESIZE_MODES[resizeModeIndex.intValue].second}", {
                        resizeModeIndex.intValue = (resizeModeIndex.intValue + 1) % RESIZE_MODES.size
                        pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message(RESIZE_MODES[resizeModeIndex.intValue].second))
                    })
                    if (!isTv) {
                        Spacer(Modifier.width(8.dp))
                        // Locking hides the controls (their visibility checks !locked) and leaves
                        // only the unlock button.
                        GlassIconButton(Icons.Filled.Lock, "Lock", {
                            locked.value = true
                            pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Locked — tap the lock icon to unlock"))
                        })
                        // PiP is offered only on phones with the setting on. The cast means no
                        // button press does anything from another activity type, and runCatching
                        // swallows a refused entry.
                        if (settings.pipEnabled) {
                            Spacer(Modifier.width(8.dp))
                            GlassIconButton(Icons.Filled.PictureInPictureAlt, "Picture in picture", {
                                (activity as? MainActivity)?.let { a ->
                                    runCatching { a.enterPictureInPictureMode(MainActivity.buildPipParams(a, player.value.isPlaying)) }
                                }
                            })
                        }
                    }
                }

                Row(
                    Modifier.align(Alignment.Center),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                ) {
                    // Live streams have no ±10-second buttons and no seek bar.
                    if (!req.isLive) GlassIconButton(Icons.Filled.Replay10, "Back 10 seconds", { seekBy(-10_000L) })
                    // The focus requester lets the TV key handler move focus to play/pause;
                    // transportFocused tells it when that button has focus.
                    Box(
                        Modifier
                            .size(68.dp)
                            .focusRequester(playPauseFocus)
                            .onFocusChanged { transportFocused.value = it.isFocused }
                            .tvFocusRing(CircleShape)
                            .liquidGlass(CircleShape)
                            .clickable { togglePlay(autoplayNext, nextEpisodeSuggestion, player) }
                            .testTag("player-play-pause"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (isPlaying.value) "Pause" else "Play",
                            tint = textPrimary,
                            modifier = Modifier.size(36.dp),
                        )
                    }
                    if (!req.isLive) GlassIconButton(Icons.Filled.Forward10, "Forward 10 seconds", { seekBy(10_000L) })
                }

                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                    // Live shows a fixed label instead of times and a seek bar.
                    if (req.isLive) {
                        Text(
                            "● LIVE", color = Color(0xFFFF4D4D), fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(bottom = 6.dp),
                        )
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TimeChip(timeLabel(positionMs.longValue, durationMs.longValue))
                            Spacer(Modifier.weight(1f))
                            // The volume chip appears only while a boost above normal is active.
                            if (volumeBoost.floatValue > 0f) TimeChip("Volume ${volumePercent.intValue}%")
                        }
                        // Focusable only on TV, where its focus state goes to the key handler.
                        SlimSeekBar(
                            positionMs = positionMs.longValue,
                            durationMs = durationMs.longValue,
                            onSeek = { seekTo(it) },
                            focusable = isTv,
                            onSeekDelta = { seekBy(it) },
                            onFocusChange = { seekbarFocused.value = it },
                            modifier = Modifier.testTag("player-seekbar"),
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both buttons set the mode before opening, so the matching panel or sheet
                        // shows.
                        PillBarButton(Icons.Filled.ClosedCaption, "Subtitles") {
                            tracksMode.value = "subs"
                            tracksOpen.value = true
                        }
                        PillBarButton(Icons.Filled.GraphicEq, "Audio") {
                            tracksMode.value = "audio"
                            tracksOpen.value = true
                        }
                        // The chosen speed is kept in state and applied to the current player, so
                        // the speed state reflects the choice.
                        SpeedMenuButton(
                            currentSpeed = speed.floatValue,
                            expanded = speedMenuOpen.value,
                            onOpenMenu = { speedMenuOpen.value = true },
                            onDismissMenu = { speedMenuOpen.value = false },
                            onSpeedSelected = { s ->
                                speed.floatValue = s
                                player.value.setPlaybackSpeed(s)
                                speedMenuOpen.value = false
                                pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Speed ${speedLabel(s)}"))
                            },
                        )
                        // The label counts down in seconds through formatMs: 90 seconds becomes
                        // 90_000 ms. A minute choice sets the deadline to now plus minutes ×
                        // 60_000 (30 min adds 1_800_000 ms) and switches off end-of-episode, and
                        // the reverse holds too.
                        SleepTimerButton(
                            label = when {
                                sleepRemainingSec.value > 0 -> formatMs(sleepRemainingSec.value * 1000L)
                                sleepAtEpisodeEnd.value -> "End of ep."
                                else -> "Sleep"
                            },
                            active = sleepDeadlineMs.value > 0L || sleepAtEpisodeEnd.value,
                            expanded = sleepMenuOpen.value,
                            onOpenMenu = { sleepMenuOpen.value = true },
                            onDismissMenu = { sleepMenuOpen.value = false },
                            onSelectMinutes = { minutes ->
                                sleepAtEpisodeEnd.value = false
                                sleepDeadlineMs.value = System.currentTimeMillis() + minutes * 60_000L
                                sleepMenuOpen.value = false
                                pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Sleep timer: $minutes min"))
                            },
                            onSelectEndOfEpisode = {
                                sleepDeadlineMs.value = 0L
                                sleepAtEpisodeEnd.value = true
                                sleepMenuOpen.value = false
                                pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Sleep timer: end of episode"))
                            },
                            onOff = {
                                sleepDeadlineMs.value = 0L
                                sleepAtEpisodeEnd.value = false
                                sleepMenuOpen.value = false
                                pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Sleep timer off"))
                            },
                        )
                        // Opening the sheet reloads sources only when the list is empty, nothing
                        // is loading and the stream is not a local file URL.
                        PillBarButton(Icons.Filled.Storage, "Sources") {
                            sourcesOpen.value = true
                            if (availableStreams.value.isEmpty() && !streamsLoading.value && !req.streamUrl.startsWith("file:")) reloadSources()
                        }
                        // Shown only for series requests that carry an episode list.
                        if (req.episodes.isNotEmpty() && !req.isMovie) {
                            PillBarButton(Icons.Filled.VideoLibrary, "Episodes") {
                                // The selected season is at least the lowest season in the list: a
                                // request at season 0 with seasons 1–3 opens season 1.
                                selSeason.value = req.season.coerceAtLeast(req.episodes.minOfOrNull { it.season } ?: 1)
                                episodesOpen.value = true
                            }
                        }
                        if (nextEpisode != null) {
                            // Plays the episode nextEpisodeOf found for the current request.
                            PillBarButton(Icons.Filled.SkipNext, "Next") { launchEpisode(nextEpisode) }
                        }
                    }
                }
            }
        }

        // Lock: only the unlock button is shown.
        if (locked.value && !inPip.value) {
            // Drawn outside the controls, so it stays visible while they are hidden by the lock.
            Box(Modifier.align(Alignment.TopEnd).safeDrawingPadding().padding(16.dp)) {
                // Unlocking also shows the controls again, which restarts their auto-hide.
                GlassIconButton(Icons.Filled.LockOpen, "Unlock", { locked.value = false; showControls.value = true })
            }
        }

        // Skip intro / recap / credits.
        val segment = activeSegment.value
        // Hidden in PiP and while locked, like the other overlays.
        if (segment != null && !inPip.value && !locked.value) {
            // Seeks half a second past the segment end: a segment ending at 90_000 ms lands at
            // 90_500 ms.
            Button(
                onClick = { seekTo(segment.endMs + 500L) },
                colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.9f), contentColor = Color.Black),
                modifier = Modifier.align(Alignment.BottomEnd).safeDrawingPadding().padding(end = 24.dp, bottom = 110.dp).testTag("player-skip-segment"),
            ) {
                Text(
                    when (segment.type) {
                        SegmentType.INTRO -> "Skip intro"
                        SegmentType.RECAP -> "Skip recap"
                        SegmentType.OUTRO -> "Skip credits"
                        SegmentType.POST_CREDITS -> "Skip"
                    },
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Next episode: countdown or suggestion.
        val upNext = autoplayNext.value ?: nextEpisodeSuggestion.value
        // An armed autoplay beats a plain suggestion; both clear before the episode launches, so
        // the card doesn't remain.
        if (upNext != null && !inPip.value) {
            NextEpisodeCard(
                video = upNext,
                countdown = if (autoplayNext.value != null) autoplayCountdown.intValue else null,
                onPlay = {
                    autoplayNext.value = null
                    nextEpisodeSuggestion.value = null
                    launchEpisode(upNext)
                },
                onDismiss = {
                    autoplayNext.value = null
                    nextEpisodeSuggestion.value = null
                },
                modifier = Modifier.align(Alignment.BottomEnd).safeDrawingPadding().padding(end = 24.dp, bottom = 110.dp),
            )
        }

        // Errors.
        val error = playerError.value
        // Shown over the video but not in PiP; its buttons stay reachable even when controls hide.
        if (error != null && !inPip.value) {
            Column(
                Modifier.align(Alignment.Center).padding(32.dp).liquidGlass(RoundedCornerShape(20.dp)).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = textPrimary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Retry clears the error and the failover count, then prepares and plays the
                    // same player again.
                    Button(onClick = {
                        playerError.value = null
                        autoFailoverCount.value = 0
                        val p = player.value
                        p.prepare()
                        p.play()
                    }) { Text("Retry") }
                    // The sources sheet is drawn outside this Box, so it opens above the error.
                    OutlinedButton(onClick = { sourcesOpen.value = true }) { Text("Sources") }
                    OutlinedButton(onClick = onBack) { Text("Back") }
                }
            }
        }

        // Subtitles panel.
        if (tracksOpen.value && tracksMode.value == "subs" && !inPip.value) {
            // PlayerSubtitlesContent returns a function that is then called with this constraints
            // scope.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                PlayerSubtitlesContent(
                    tracksOpen, true, selectedText == null, settings, sortedLangs, activeLang, firstRowFocus,
                    panelPickedUrl, currentRequest, player, trackTick, indicator, indicatorTick, panelLang, langSubs,
                    selectedSubUrl, textOpts, langEmbedded, ioScope, repository, plavioSubs, subSearchLoading,
                    rawResolvedSubs, addedSubs, pendingDefaultSubUrl, subSearchOpen, subSearchError, subSearchResults,
                    subLoadError, subtitleShiftGeneration, context, disposed, inPip, selectedIsAddon, subOffsetOverrideMs,
                    captureCues, resolvedSubs, subFontSpUi, playerView, subBoldUi, subColorUi, subEdgeUi, subEdgeColorUi,
                    subBottomUi, subReloadTick, capturePositionMs, captureLoading,
                )(this)
            }
        }
    }

    // Sheets.
    if (tracksOpen.value && tracksMode.value == "audio") {
        // Dismissing the audio sheet closes the panel state as well.
        ModalBottomSheet(
            onDismissRequest = { tracksOpen.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color(0xFF14141F),
        ) {
            PlayerAudioSheetContent(audioOpts, firstRowFocus, userPickedAudio, player, trackTick, indicator, indicatorTick)
        }
    }
    if (episodesOpen.value) {
        // Distinct sorted seasons are recomputed only when the episode list changes.
        val seasons = remember(req.episodes) { req.episodes.map { it.season }.distinct().sorted() }
        // The sheet content is built from all replace-related holders and invoked inside the
        // bottom sheet.
        val sheet = PlayerSheetContent(
            req.episodes, disposed, ioScope, repository, liveFallbackGeneration, replaceGen, replaceMutex, isTv, settings,
            context, activePlayerListenerGeneration, initialRequest, feedbackTracker, activity, seasons, selSeason,
            currentRequest, episodesOpen, switchingMedia, indicator, indicatorTick, availableStreams,
            hiddenIncompatibleCount, pendingLiveFallbackJob, player, playerError, mimeHealAttempted, streamsJob,
            attemptedLiveSourceIds, attemptedVodSourceUrls, resumeOfferMs, autoplayNext, nextEpisodeSuggestion,
            resolvedSubs, subsAttached, showControls, controlsTick, errorListener, speed, playerView,
        )
        ModalBottomSheet(
            onDismissRequest = { episodesOpen.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color(0xFF14141F),
        ) {
            with(sheet) { invoke() }
        }
    }
    // The sources sheet draws from the live stream list and marks the URL now playing.
    if (sourcesOpen.value) {
        ModalBottomSheet(
            onDismissRequest = { sourcesOpen.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color(0xFF14141F),
        ) {
            PlayerSourcesContent(
                title = req.seriesName?.let { s -> if (req.season > 0) "$s S${req.season}E${req.episode}" else s } ?: req.title,
                streams = availableStreams.value,
                selectedUrl = req.streamUrl,
                loading = streamsLoading.value,
                onPick = { s ->
                    playerError.value = null
                    autoFailoverCount.value = 0
                    if (s.url != currentRequest.value.streamUrl) switchTo(s) else sourcesOpen.value = false
                },
                onDownload = { s -> downloadStream.value = s },
                onRetry = reloadSources,
                onClose = { sourcesOpen.value = false },
                store = settings,
                sourceName = req.sourceName,
                labels = addonLogos.value,
            )
        }
    }
    // The search sheet content is built before the sheet so it can be called inside it.
    if (subSearchOpen.value) {
        val content = SubtitleSearchContent(
            settings, subSearchLoading, subSearchError, subSearchResults, firstResultFocus, currentRequest, addedSubs,
            subSearchOpen, pendingDefaultSubUrl, indicator, indicatorTick,
        )
        ModalBottomSheet(
            onDismissRequest = { subSearchOpen.value = false },
            containerColor = Color(0xFF14141F),
        ) {
            with(content) { Content() }
        }
    }
    // Read once so both buttons use the same offered position.
    val offer = resumeOfferMs.value
    if (offer != null) {
        ResumePromptDialog(
            savedMs = offer,
            title = req.episodeTitle?.takeIf { it.isNotBlank() }?.let { "${req.seriesName ?: req.title} — $it" } ?: req.title,
            onResume = {
                resumeOfferMs.value = null
                player.value.seekTo(offer)
                player.value.play()
            },
            onStartOver = {
                resumeOfferMs.value = null
                uiScope.launch { deleteSavedPosition(repository, currentRequest) }
                player.value.seekTo(0L)
                player.value.play()
            },
        )
    }
    // A non-null stream opens the download confirmation; dismissing sets it back to null.
    val toDownload = downloadStream.value
    if (toDownload != null) {
        DownloadConfirmDialog(
            stream = toDownload,
            title = req.episodeTitle?.takeIf { it.isNotBlank() }?.let { "${req.seriesName ?: req.title} — $it" } ?: req.title,
            posterUrl = req.poster,
            onDismiss = { downloadStream.value = null },
            type = req.type,
            imdbId = req.imdbId,
            bundledSubtitles = req.subtitles,
            repository = repository,
        )
    }
}

/** Keeps the callbacks the error listener and the monitors call pointing at the current screen state. */
@Composable
private fun SideEffectCallbacks(
    failoverToNextSource: MutableState<((Int) -> Unit)?>,
    healOnFormatError: MutableState<((PlaybackException) -> Unit)?>,
    armNextEpisodeAtTail: MutableState<(() -> Boolean)?>,
    onFailover: () -> Unit,
    onHeal: (PlaybackException) -> Unit,
    onTail: () -> Boolean,
) {
    // Updated state lets the slots be installed once, while still calling the newest lambdas with
    // their latest captured values.
    val failover by rememberUpdatedState(onFailover)
    val heal by rememberUpdatedState(onHeal)
    val tail by rememberUpdatedState(onTail)
    DisposableEffect(Unit) {
        // The failover slot takes an Int but ignores it; every call runs the same failover.
        failoverToNextSource.value = { _ -> failover() }
        healOnFormatError.value = { e -> heal(e) }
        armNextEpisodeAtTail.value = { tail() }
        // Emptying the slots on exit leaves the listener and monitors with no callback once the
        // screen is gone.
        onDispose {
            failoverToNextSource.value = null
            healOnFormatError.value = null
            armNextEpisodeAtTail.value = null
        }
    }
}

/** The centre notice (seek offset, volume, brightness, messages); it fades after a moment. */
@Composable
private fun IndicatorOverlay(
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: androidx.compose.runtime.MutableIntState,
    modifier: Modifier,
) {
    // Read once per composition, so the overlay shows the notice current at this frame.
    val value = indicator.value
    // Keyed on the tick: a new poke cancels the pending clear and starts a fresh 1.4-second wait.
    LaunchedEffect(indicatorTick.intValue) {
        if (indicator.value != null) {
            delay(1_400L)
            indicator.value = null
        }
    }
    AnimatedVisibility(visible = value != null, enter = fadeIn(), exit = fadeOut(), modifier = modifier) {
        // When the value is null, the content draws nothing.
        val shown = value ?: return@AnimatedVisibility
        Row(
            Modifier.liquidGlass(RoundedCornerShape(16.dp)).padding(horizontal = 18.dp, vertical = 10.dp).testTag("player-indicator"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val text = when (shown) {
                is PlayerIndicator.Message -> shown.text
                is PlayerIndicator.Seek -> shown.label
                is PlayerIndicator.Volume -> "Volume ${shown.percent}%"
                is PlayerIndicator.Brightness -> "Brightness ${shown.percent}%"
            }
            // Message notices marked as loading get a small spinner before their text.
            if (shown is PlayerIndicator.Message && shown.loading) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = LocalPalette.current.accent)
                Spacer(Modifier.width(10.dp))
            }
            Text(text, color = textPrimary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** "Next episode" card: with a countdown while autoplay is armed, else a plain suggestion. */
@Composable
private fun NextEpisodeCard(
    video: Video,
    countdown: Int?,
    onPlay: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier.width(280.dp).liquidGlass(RoundedCornerShape(18.dp)).padding(16.dp).testTag("player-next-episode"),
    ) {
        // A countdown of 0 or below shows the plain heading.
        Text(
            if (countdown != null && countdown > 0) "Next episode in $countdown" else "Next episode",
            color = textSecondary, style = MaterialTheme.typography.labelMedium,
        )
        Text(
            "S${video.season} · E${video.episode} — ${video.title}",
            color = textPrimary, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = onPlay) { Text("Play now") }
            // With a countdown the dismiss button reads Cancel, since it stops the armed autoplay;
            // a plain suggestion reads Dismiss.
            OutlinedButton(onClick = onDismiss) { Text(if (countdown != null) "Cancel" else "Dismiss") }
        }
    }
}

/**
 * Runs an effect's work on the main thread: the player may only be touched there, and code after a
 * suspension point (a repository call, a delay) must not resume elsewhere.
 */
private suspend fun <T> onMain(block: suspend CoroutineScope.() -> T): T =
    kotlinx.coroutines.withContext(Dispatchers.Main.immediate, block)
