package com.zenmelix.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.MainActivity
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.scrobble.ScrobbleManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Teardown for the player screen's DisposableEffect; the order of steps in dispose() matters.
 */
internal class PlayerScreenDisposable(
    private val disposed: AtomicBoolean,
    private val ioScope: CoroutineScope,
    private val latestPlayer: State<ExoPlayer>,
    private val thisDisposableEffect: DisposableEffectScope,
    private val window: Window?,
    private val activity: Activity?,
    private val controller: WindowInsetsControllerCompat?,
    private val liveFallbackGeneration: AtomicInteger,
    private val pendingLiveFallbackJob: MutableState<Job?>,
    private val latestRequest: State<PlaybackRequest>,
    private val repository: StreamRepository,
    private val context: Context,
    private val scrobbler: ScrobbleManager,
    private val boostHolder: BoostHolder
) : DisposableEffectResult {
    override fun dispose() {
        // Drop the PiP emergency-stop callback, which captures this screen's state.
        MainActivity.pipEmergencyStop = null
        // Set before anything is released, so code sharing this flag sees the screen as gone
        // during teardown.
        disposed.set(true)
        // Cancel any pending preemptive live fallback first, so it can't
        // re-install a fallback onto the player that is about to be released.
        preemptPendingLiveFallback(liveFallbackGeneration, pendingLiveFallbackJob)
        // Called before release() below, so the position is read from a player that is still live.
        savePosition(latestPlayer, latestRequest, ioScope, repository, context)
        // Flush the final watch progress; runs even though the scope's
        // children are cancelled right after.
        ioScope.launch(NonCancellable) { shutdownScrobbler(scrobbler) }
        ioScope.coroutineContext.cancelChildren()
        // Released only after the position save and the final scrobble have been started.
        latestPlayer.value.release()
        // Free the per-session loudness enhancer.
        runCatching { boostHolder.enhancer?.release() }
        // Hand brightness control back to the system.
        window?.let {
            it.attributes = it.attributes.apply {
                screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
        }
        // Clears the orientation forced during playback so the system chooses it again.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Show the system bars hidden during playback.
        controller?.let { it.show(WindowInsetsCompat.Type.systemBars()) }
    }
}
