package com.zenmelix.app

import android.app.ActivityManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenmelix.app.data.AddonShare
import com.zenmelix.app.data.AppStats
import com.zenmelix.app.data.notifications.EpisodeNotifications
import com.zenmelix.app.data.notifications.MovieNotifications
import com.zenmelix.app.data.notifications.NotificationNav
import com.zenmelix.app.ui.components.CrashReportDialog
import com.zenmelix.app.ui.nav.Routes
import com.zenmelix.app.ui.theme.AccentTheme
import com.zenmelix.app.ui.theme.AppTheme
import com.zenmelix.app.ui.theme.ZenmeLixTheme
import com.zenmelix.app.ui.theme.paletteForTheme
import com.zenmelix.app.ui.widget.CwWidgetUpdater
import java.net.URLDecoder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /** Updates the play/pause action shown in the PiP window. */
    fun updatePipActions(playing: Boolean) {
        pipIsPlaying = playing
        if (isInPictureInPictureMode) {
            setPictureInPictureParams(buildPipParams(this, playing))
        }
    }

    // PiP remote-action receiver: toggles play/pause only.
    private val pipReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != ACTION_PIP_TOGGLE) return
            if (!isPlayerActive) return
            pipToggleRequest.tryEmit(Unit)
        }
    }
    private val pipHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // On Android Q+ the nav bar gets a contrast scrim by default. Disable the
        // enforced contrast scrim so the actual nav bar colour matches the
        // edge-to-edge style.
        if (Build.VERSION.SDK_INT >= 29) {
            window.isNavigationBarContrastEnforced = false
        }
        handleAddonDeepLink(intent)
        handleNotificationRoute(intent)
        handleTitleLink(intent)
        EpisodeNotifications.ensureScheduled(this)
        MovieNotifications.ensureScheduled(this)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                pipMode.collect { inPip -> if (inPip) updatePipActions(pipIsPlaying) }
            }
        }
        ContextCompat.registerReceiver(
            this,
            pipReceiver,
            IntentFilter(ACTION_PIP_TOGGLE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        setContent {
            val app = applicationContext as PulseApp
            // Crash-report dialog (checked on first composition)
            var crashReport by remember { mutableStateOf<String?>(null) }
            LaunchedEffect(Unit) { crashReport = app.readCrashReport() }
            crashReport?.let { content ->
                CrashReportDialog(
                    crashContent = content,
                    onDismiss = { app.clearCrashReport(); crashReport = null },
                )
            }
            // Build the palette from settings. Bumping "restartTick" rebuilds it
            // so a theme change takes effect without recreating the activity.
            val restartTick = remember { mutableIntStateOf(0) }
            // Low-RAM devices get the palette without animation.
            val palette = remember(restartTick.intValue) {
                val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val lowRam = am.isLowRamDevice || am.memoryClass <= 64
                paletteForTheme(
                    AppTheme.byName(app.settings.appTheme),
                    AccentTheme.byName(app.settings.accentName),
                    frosted = !lowRam,
                )
            }
            ZenmeLixTheme(palette = palette, light = palette.light) {
                MainContent(restartTick = restartTick)
            }
        }
    }

    private var lastTitleLink: String? = null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleAddonDeepLink(intent)
        handleNotificationRoute(intent)
        lastTitleLink = null
        handleTitleLink(intent)
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(pipReceiver) }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!isPlayerActive) return  // Only enter PiP from the player screen
        if (!pipIsPlaying) return    // Skip PiP if already paused
        if (!(applicationContext as PulseApp).settings.pipEnabled) return
        enterPictureInPictureMode(buildPipParams(this, pipIsPlaying))
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pipMode.value = isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            wasInPip = true
            // Re-apply params with current video aspect ratio.
            setPictureInPictureParams(buildPipParams(this, pipIsPlaying))
        } else if (wasInPip) {
            // Left PiP: if the activity isn't resumed shortly after, the PiP
            // window was dismissed rather than expanded.
            pipHandler.postDelayed({
                if (wasInPip && !isInPictureInPictureMode &&
                    !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    handlePipDismissal()
                }
            }, 600)
        }
    }

    private fun handlePipDismissal() {
        if (!wasInPip) return
        wasInPip = false
        pipDismissedCount.value += 1
        runCatching { pipEmergencyStop?.invoke() }
    }

    override fun onStart() {
        super.onStart()
        AppStats.sessionStarted()
        // Refresh the home-screen Continue-Watching widget whenever the app
        // becomes visible.
        CwWidgetUpdater.refresh(this)
    }

    override fun onResume() {
        super.onResume()
        if (!isInPictureInPictureMode) wasInPip = false
    }

    override fun onStop() {
        super.onStop()
        AppStats.sessionEnded(this)
        // If user left app while in PiP — dismiss.
        if (wasInPip && !isInPictureInPictureMode) {
            handlePipDismissal()
        }
    }

    /**
     * Handles addon install links:
     *  - `stremio://host/path` — converted to https:// and stored as the
     *    pending manifest URL. A `/addon/<encoded-url>` payload is decoded
     *    to the embedded URL.
     *  - Otherwise, a shared addon bundle in the intent data is stored as
     *    the pending addon bundle.
     */
    private fun handleAddonDeepLink(intent: Intent?) {
        val data = intent?.dataString ?: return
        if (data.startsWith("stremio://", ignoreCase = true)) {
            // Replace both the stremio:// scheme and any accidental
            // double-scheme forms. The rest of the URL stays encoded.
            val https = "https://" + data
                .replace(Regex("^(?i)stremio://"), "")
                .replace(Regex("^(?i)stremio://"), "")
            // If the payload has an addon prefix form
            //   stremio://host/addon/<encoded-url>
            // extract and decode the embedded URL one level deeper.
            val final = if (https.contains("/addon/")) {
                try {
                    URLDecoder.decode(https.substringAfter("/addon/"), "UTF-8")
                } catch (_: Exception) {
                    https.substringAfter("/addon/")
                }
            } else https
            if (final.startsWith("https://")) {
                (applicationContext as PulseApp).repository.setPendingManifestUrl(final)
                return
            }
        }
        val bundle = AddonShare.bundleFromIntent(intent)
        if (!bundle.isNullOrEmpty()) {
            (applicationContext as PulseApp).repository.setPendingAddonBundle(
                intent.dataString ?: return
            )
        }
    }

    /**
     * Title share links: handles `zenmelix://title/movie/<id>` (or `plavio://title/…`, as the widget and share item send) and
     * `zenmelix://title/series/<id>`, and the HTTPS form
     * `https://zenmelix.example/t/<type>/<id>`, opening the detail screen.
     */
    private fun handleTitleLink(intent: Intent?) {
        val data = intent?.data ?: return
        val raw = data.toString()
        // Dedup repeated deliveries of the same link.
        if (raw == lastTitleLink) return
        val segments: List<String> = when {
            (data.scheme == "zenmelix" || data.scheme == "plavio") && data.host == "title" -> data.pathSegments
            data.scheme == "https"
                && data.host == "zenmelix.example"
                && data.pathSegments.firstOrNull() == "t" ->
                // /t/movie/<id> → ["t", "movie", "<id>"]
                // Skip the leading "t" segment so the type sits at index 0.
                data.pathSegments.drop(1)
            else -> return
        }
        val type = segments.getOrNull(0) ?: return
        val id = segments.getOrNull(1)
        if ((type != "movie" && type != "series") || id.isNullOrBlank()) return
        lastTitleLink = raw
        // Empty title name: the link carries only the type and id.
        NotificationNav.pendingRoute.value = Routes.detail("", type, id)
    }

    /**
     * Notifications carry the target route as an extra. Consume it once so
     * the route doesn't replay on every recreation.
     */
    private fun handleNotificationRoute(intent: Intent?) {
        intent?.getStringExtra(EXTRA_OPEN_ROUTE)?.takeIf { it.isNotBlank() }?.let { route ->
            intent.removeExtra(EXTRA_OPEN_ROUTE)
            NotificationNav.pendingRoute.value = route
        }
    }

    companion object {
        const val ACTION_PIP_TOGGLE = "com.zenmelix.app.ACTION_PIP_TOGGLE"
        // Intent extra key carrying a route to open.
        const val EXTRA_OPEN_ROUTE = "com.zenmelix.app.OPEN_ROUTE"
        @Volatile var isPlayerActive: Boolean = false
        @Volatile var pipEmergencyStop: (() -> Unit)? = null
        var wasInPip = false
        val pipMode = MutableStateFlow(false)
        val playerSeekRequest =
            MutableSharedFlow<Long>(extraBufferCapacity = 4)
        val pipDismissedCount = MutableStateFlow(0L)

        @Volatile var pipVideoW: Int = 16
        @Volatile var pipVideoH: Int = 9
        @Volatile var pipIsPlaying: Boolean = true
        val pipToggleRequest =
            MutableSharedFlow<Unit>(extraBufferCapacity = 1)

        fun clampPipRatio(w: Int, h: Int): Rational {
            if (w <= 0 || h <= 0) return Rational(16, 9)
            val raw = w.toFloat() / h.toFloat()
            return when {
                raw > 2.39f -> Rational(239, 100)
                raw < 1f / 2.39f -> Rational(100, 239)
                else -> Rational(w, h)
            }
        }

        fun buildPipParams(context: Context, playing: Boolean): PictureInPictureParams {
            fun pi(requestCode: Int, action: String): PendingIntent = PendingIntent.getBroadcast(
                context, requestCode,
                Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            // Single play/pause toggle action.
            val actions = listOf(
                if (playing) RemoteAction(
                    Icon.createWithResource(context, android.R.drawable.ic_media_pause),
                    "Pause", "Pause video", pi(0, ACTION_PIP_TOGGLE),
                )
                else RemoteAction(
                    Icon.createWithResource(context, android.R.drawable.ic_media_play),
                    "Play", "Play video", pi(0, ACTION_PIP_TOGGLE),
                )
            )

            return PictureInPictureParams.Builder()
                .setAspectRatio(clampPipRatio(pipVideoW, pipVideoH))
                .setActions(actions)
                .build()
        }
    }
}
