/*
 * Plays one trailer full screen, with Compose controls drawn over a Media3 PlayerView. It first
 * settles the request, then reuses a handed-in player or builds one, and ties everything else to
 * that player through effects keyed on it. One effect locks the orientation and hands cleanup to
 * trailerPlayerDisposal, another mirrors playing and buffering into state through a listener, and
 * a loop polls position and duration every half second for the seek bar. Back, swipe-down and the
 * minimize button all go through the same leave path, and a tap toggles the controls.
 */
package com.zenmelix.app.ui.screens

import android.content.pm.ActivityInfo
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.GlassIconButton
import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.screens.player.SlimSeekBar
import com.zenmelix.app.ui.screens.player.TimeChip
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.isTelevision
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Full-screen trailer player. It plays [request] — or, without one, the trailer request staged in
 * the repository — on [player] when given (the trailer mini player's, which keeps running after
 * this screen: back and swipe-down then only minimize through [onMinimize]), or on a player of its
 * own, released when the screen goes. The screen turns landscape while shown and restores the
 * orientation it found. A tap shows or hides the controls; the trailer rewinds and pauses at its
 * end.
 */
@Composable
fun TrailerPlayerScreen(
    repository: StreamRepository,
    onBack: () -> Unit,
    player: ExoPlayer? = null,
    request: PlaybackRequest? = null,
    onMinimize: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // The lambda runs on first composition and again only when request changes.
    // consumePendingPlayback is therefore called at most once per request value while the screen
    // stays composed, and never when a request is passed.
    val req = remember(request) { request ?: repository.consumePendingPlayback() }
    // With nothing to play, no player is built and no effect runs. The screen only offers a way
    // back.
    if (req == null) {
        Box(Modifier.fillMaxSize().background(Color.Black)) { NothingToPlay(onBack) }
        return
    }
    // isTv decides three things: whether the orientation is locked, whether the seek bar takes
    // focus, and how buildExo sets up the player.
    val isTv = remember(context) { context.isTelevision() }
    // trailerPlayerDisposal receives this flag, telling it whether this screen built the player.
    val ownsPlayer = player == null
    // A handed-in player is used as-is, neither prepared nor started here. A built one has
    // playWhenReady set before prepare, so it starts as soon as it has buffered enough. A new req
    // rebuilds it.
    val exo = remember(player, req) {
        player ?: buildExo(repository.settings, context, isTv, req).apply {
            playWhenReady = true
            prepare()
        }
    }
    // The activity may be null, so the orientation code below reads and writes it through safe
    // calls.
    val activity = remember(context) { context.findActivity() }
    // Both flags are seeded from the player's state now. A handed-in player that is already
    // playing therefore shows the pause icon at once, before the listener reports anything.
    val isPlaying = remember { mutableStateOf(exo.isPlaying) }
    val isBuffering = remember { mutableStateOf(exo.playbackState == Player.STATE_BUFFERING) }
    // These stay 0 until the poll loop's first pass.
    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    // The controls start visible and hide only through the timer below or a tap.
    val showControls = remember { mutableStateOf(true) }
    // The coroutine scope and the Animatable below belong to the swipe gesture: detectSwipeDown
    // gets both, and graphicsLayer reads the offset to move the whole screen.
    val swipeScope = rememberCoroutineScope()
    val swipeOffsetY = remember { Animatable(0f) }
    // Swiping down leaves: minimizing to the mini player when there is one.
    val leave: () -> Unit = onMinimize ?: onBack

    // The current orientation is saved before it is changed, so the disposal can put it back. On
    // TV it is saved but left unchanged. The helper's result is this effect's dispose step.
    DisposableEffect(exo) {
        val prev = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (!isTv) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        trailerPlayerDisposal(ownsPlayer, exo, activity, prev)
    }
    // The listener is removed on dispose. A handed-in player that outlives this screen then stops
    // writing into its state.
    DisposableEffect(exo) {
        val listener = trailerPlayerListener(isPlaying, exo, isBuffering)
        exo.addListener(listener)
        onDispose { exo.removeListener(listener) }
    }
    // The loop runs until this effect is cancelled, which happens when the screen leaves or exo
    // changes.
    LaunchedEffect(exo) {
        // The player may only be read on the main thread.
        withContext(Dispatchers.Main.immediate) {
            while (true) {
                positionMs.longValue = exo.currentPosition
                // Media3 reports an unknown duration as C.TIME_UNSET, a negative value, which
                // becomes 0 here.
                durationMs.longValue = exo.duration.takeIf { it > 0 } ?: 0L
                // At 500 ms per pass, the time label and seek bar lag the player by at most about
                // half a second.
                delay(500L)
            }
        }
    }
    // Controls fade out a few seconds after playback (re)starts.
    LaunchedEffect(showControls.value, isPlaying.value) {
        // Both values are keys, so changing either restarts the wait. If the user pauses 2 s after
        // a tap, the pending hide is cancelled and the controls stay while paused.
        if (showControls.value && isPlaying.value) {
            delay(3_500L)
            showControls.value = false
        }
    }
    // The system back action goes through leave, so it minimizes when a mini player exists.
    BackHandler(onBack = leave)

    // pointerInput is keyed on exo, so gesture detection restarts when the player changes.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("trailer-player")
            .graphicsLayer { translationY = swipeOffsetY.value }
            .pointerInput(exo) { detectSwipeDown(swipeScope, swipeOffsetY, leave) },
    ) {
        // useController is false because the controls are drawn in Compose. update rebinds the
        // view only when the player instance changes. onRelease unbinds it, so a shared player is
        // not left attached to a discarded view.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    keepScreenOn = true
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    this.player = exo
                }
            },
            update = { view -> if (view.player !== exo) view.player = exo },
            onRelease = { view -> view.player = null },
            modifier = Modifier.fillMaxSize(),
        )
        // Tap layer: shows or hides the controls.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // The controls overlay sits above this layer, but its dimmed backdrop has no
                    // click handler. A tap on it still reaches this layer and hides the controls.
                    showControls.value = !showControls.value
                },
        )
        // The spinner follows the listener's buffering state and sits beneath the controls
        // overlay.
        if (isBuffering.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(44.dp), color = LocalPalette.current.accent)
        }
        AnimatedVisibility(visible = showControls.value, enter = fadeIn(), exit = fadeOut(), modifier = Modifier.fillMaxSize()) {
            // safeDrawingPadding keeps the buttons clear of system bars and display cutouts in
            // landscape.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).safeDrawingPadding()) {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp).align(Alignment.TopStart),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This button calls onBack even when a mini player exists. Minimizing has its
                    // own button, shown only then.
                    GlassIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            req.title, color = textPrimary, style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Text("Trailer", color = textSecondary, style = MaterialTheme.typography.labelMedium)
                    }
                    if (onMinimize != null) {
                        GlassIconButton(Icons.Filled.KeyboardArrowDown, "Minimize", onMinimize)
                    }
                }
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(64.dp)
                        .liquidGlass(CircleShape)
                        .clickable {
                            // A player that has stopped or hit an error is in STATE_IDLE and must
                            // be prepared again before play can do anything.
                            if (exo.isPlaying) exo.pause() else {
                                if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
                                exo.play()
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon reads the listener-backed state, not exo, so it recomposes when
                    // playback starts or stops.
                    Icon(
                        if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying.value) "Pause" else "Play",
                        tint = textPrimary,
                        modifier = Modifier.size(34.dp),
                    )
                }
                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
                    TimeChip(timeLabel(positionMs.longValue, durationMs.longValue))
                    // onSeek writes positionMs at once, so the bar does not snap back while it
                    // waits up to 500 ms for the next poll. onSeekDelta clamps only at zero: at
                    // 4_000 ms a delta of -10_000 seeks to 0.
                    SlimSeekBar(
                        positionMs = positionMs.longValue,
                        durationMs = durationMs.longValue,
                        onSeek = { exo.seekTo(it); positionMs.longValue = it },
                        focusable = isTv,
                        onSeekDelta = { d -> exo.seekTo((exo.currentPosition + d).coerceAtLeast(0L)) },
                    )
                }
            }
        }
    }
}
