package com.zenmelix.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.zenmelix.app.R
import com.zenmelix.app.ui.components.OrbitDots

import kotlinx.coroutines.delay

/**
 * Branded splash: a muted video of the G orbit, then the last frame of that
 * same clip as a still, with the loading orbit beneath. A 4.5s timer marks
 * the clip as done even if playback never reports its end.
 *
 * The splash also owns the wait for the first source: [onDone] fires only
 * once the clip has finished, `MIN_VISIBLE_MS` have elapsed (so a cache-warm
 * start is not a hard cut from black), AND the caller reports the feed ready.
 * A video that will not play degrades to the last-frame still so the splash
 * can never hang.
 */
private const val MIN_VISIBLE_MS = 3000L

@Composable
fun SplashScreen(feedReady: Boolean, onDone: () -> Unit) {
    val ctx = LocalContext.current
    var clipEnded by remember { mutableStateOf(false) }
    var videoFailed by remember { mutableStateOf(false) }

    val player = remember {
        // Built on the application context so the remembered player holds no reference to the
        // Activity.
        ExoPlayer.Builder(ctx.applicationContext).build().apply {
            setMediaItem(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(R.raw.splash_g_orbit_build)))
            volume = 0f                 // muted
            // With repeat off the player can reach STATE_ENDED, which is what sets clipEnded.
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) clipEnded = true
            }
            override fun onPlayerError(error: PlaybackException) {
                videoFailed = true
                // An error also counts as the clip ending, so a dead video cannot hold back the
                // handoff.
                clipEnded = true
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // Released here because the player lives in remember and is released only when this
            // composable leaves.
            player.release()
        }
    }
    // Safety net: never trap the splash on a video that stalled.
    LaunchedEffect(Unit) {
        // Longer than MIN_VISIBLE_MS, so a stalled clip hands off about 4.5s in, once the feed is
        // ready.
        delay(4_500)
        clipEnded = true
    }

    // The splash is a welcome, not a blocker: it holds for at least the
    // minimum-visible window so a warm cache does not turn into a black flash,
    // and hands off only once both that floor and the first-source signal agree.
    var minElapsed by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(MIN_VISIBLE_MS)
        minElapsed = true
    }
    // Keyed on all three flags, so this re-runs and re-checks whenever any of them changes; onDone
    // fires only on a run where all three are true.
    LaunchedEffect(clipEnded, minElapsed, feedReady) {
        if (clipEnded && minElapsed && feedReady) onDone()
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF04060C))) {
        // The still is always shown after an error; after a normal end it is shown only while the
        // feed is not ready.
        if (videoFailed || (clipEnded && !feedReady)) {
            // Degrade to the still: on a dead video always, and on a
            // long wait too — the loading orbit below keeps it alive.
            Image(
                painter = painterResource(R.drawable.splash_g_last_frame),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            AndroidView(
                factory = { ctx2 ->
                    PlayerView(ctx2).apply {
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        // Same colour as the Box background, so the view shows no contrasting
                        // flash before the first frame.
                        setShutterBackgroundColor(0xFF04060C.toInt())
                        this.player = player
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        OrbitDots(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp).size(40.dp),
        )
    }
}
