/*
 * Mirrors a player owned elsewhere in a media session and a foreground notification, and turns the
 * session's and notification's buttons back into commands on that player. PlaybackBridge reports
 * each player change; follow moves the listener to the new player, and refresh writes the title,
 * duration, state and allowed actions into the session and re-posts the notification. Notification
 * buttons come back as PendingIntents to this service, so onStartCommand handles both plain starts
 * and button presses. The observed player and the session are touched from main-thread callbacks,
 * and onCreate must have built the session before refresh does anything.
 */
package com.zenmelix.app.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.MainActivity
import com.zenmelix.app.R

/**
 * Keeps playback alive while the app is in the background (screen off, another app in front, PiP)
 * and shows what is playing in a media notification with a media session, so the lock screen,
 * headset buttons and the notification shade can pause, seek and skip to the next episode.
 * It does not own the player: the player screen publishes it through [PlaybackBridge], which this
 * service follows; it is started by the player screen ([start]) and stopped when that screen goes
 * away ([stop]).
 */
class PlaybackService : Service() {

    companion object {
        const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 0x504C4159
        private const val ACTION_TOGGLE = "com.zenmelix.app.playback.TOGGLE"
        private const val ACTION_NEXT = "com.zenmelix.app.playback.NEXT"
        private const val ACTION_REWIND = "com.zenmelix.app.playback.REWIND"
        private const val ACTION_FORWARD = "com.zenmelix.app.playback.FORWARD"
        /**
         * One step for both rewind and forward, from the notification and from the session; rewind
         * passes it negated.
         */
        private const val SEEK_STEP_MS = 10_000L

        /** Starts (or refreshes) the service; a start the system refuses is ignored. */
        fun start(context: Context) {
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, PlaybackService::class.java))
            }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, PlaybackService::class.java)) }
        }
    }

    /**
     * Bridge callbacks are posted here, so follow and refresh run on the main thread whatever
     * thread the bridge calls from.
     */
    private val main = Handler(Looper.getMainLooper())
    private var session: MediaSessionCompat? = null
    /**
     * The player that currently holds playerListener, kept so the listener can be removed when the
     * bridge swaps players or the service ends.
     */
    private var observed: ExoPlayer? = null

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Only these events change what the session and notification show; plain position
            // progress does not trigger a redraw, because the session gets position and speed and
            // controllers extrapolate from them.
            if (events.containsAny(
                    Player.EVENT_IS_PLAYING_CHANGED,
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_POSITION_DISCONTINUITY,
                    Player.EVENT_TIMELINE_CHANGED,
                )
            ) refresh()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // The session exists before the bridge listener is set, because refresh returns early
        // while session is null.
        session = MediaSessionCompat(this, "ZenmelixPlayback").apply {
            setCallback(SessionCallback())
            isActive = true
        }
        // The bridge calls back on attach/detach (and at once with the current player).
        PlaybackBridge.setListener { player -> main.post { follow(player) } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground must follow every startForegroundService, even when nothing plays.
        val notification = buildNotification()
        // On Android 10 and later the foreground type must be given; older versions take 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        } else {
            0
        }
        // If the system refuses the foreground start, the failure is ignored and any button action
        // below is still handled.
        runCatching { ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type) }
        // A plain start has no action; notification buttons arrive here through actionIntent.
        when (intent?.action) {
            ACTION_TOGGLE -> togglePlay()
            ACTION_NEXT -> PlaybackBridge.playNext()
            ACTION_REWIND -> requestSeek(-SEEK_STEP_MS)
            ACTION_FORWARD -> requestSeek(SEEK_STEP_MS)
        }
        // After a process kill the service is not recreated; the player screen must call start
        // again.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away ends playback with it.
        PlaybackBridge.player?.pause()
        stopSelf()
    }

    override fun onDestroy() {
        PlaybackBridge.setListener(null)
        observed?.removeListener(playerListener)
        observed = null
        session?.run {
            isActive = false
            release()
        }
        session = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /** Moves the player listener to [player] and redraws; no player left means the service ends. */
    private fun follow(player: ExoPlayer?) {
        // Compared by identity, so repeated reports of the same player do not add the listener
        // twice.
        if (observed !== player) {
            observed?.removeListener(playerListener)
            observed = player
            player?.addListener(playerListener)
        }
        // While the bridge still reports an active session, the service stays up with no player
        // and refresh shows STATE_NONE.
        if (player == null && !PlaybackBridge.sessionActive) {
            stopSelf()
            return
        }
        refresh()
    }

    private fun refresh() {
        val player = observed
        val s = session ?: return
        // Buffering with playWhenReady counts as playing here, but the state below checks
        // buffering first.
        val playing = player?.isPlaying == true || (player?.playWhenReady == true && player.playbackState == Player.STATE_BUFFERING)
        // An unset or zero duration becomes -1, which also withholds ACTION_SEEK_TO below.
        val duration = player?.duration?.takeIf { it != C.TIME_UNSET && it > 0 } ?: -1L
        s.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, PlaybackBridge.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, PlaybackBridge.subtitle)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build(),
        )
        var actions = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_REWIND or PlaybackStateCompat.ACTION_FAST_FORWARD
        if (duration > 0) actions = actions or PlaybackStateCompat.ACTION_SEEK_TO
        if (PlaybackBridge.hasNext) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        // Order matters: buffering and ended win over playing, so an ended player reports STOPPED.
        val state = when {
            player == null -> PlaybackStateCompat.STATE_NONE
            player.playbackState == Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            playing -> PlaybackStateCompat.STATE_PLAYING
            else -> PlaybackStateCompat.STATE_PAUSED
        }
        s.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, player?.currentPosition ?: 0L, player?.playbackParameters?.speed ?: 1f)
                .build(),
        )
        // Re-posting on every refresh keeps the play/pause icon and the next-episode button in
        // step with the player.
        runCatching {
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
        }
    }

    private fun buildNotification(): Notification {
        // Before follow has run, for example at the first onStartCommand, the bridge's player is
        // used directly.
        val player = observed ?: PlaybackBridge.player
        // Uses playWhenReady, so a buffering player that is about to play already shows Pause and
        // stays ongoing.
        val playing = player?.playWhenReady == true
        // These flags bring the existing activity forward instead of stacking a new one.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_pulse_logo)
            .setContentTitle(PlaybackBridge.title.ifBlank { "Playing" })
            .setContentText(PlaybackBridge.subtitle)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .setSilent(true)
        if (open != null) {
            builder.setContentIntent(
                PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        }
        // Action indices are 0 rewind, 1 play/pause, 2 forward and 3 next; the compact view below
        // refers to them.
        builder.addAction(android.R.drawable.ic_media_rew, "Back 10 s", actionIntent(ACTION_REWIND, 1))
        builder.addAction(
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            if (playing) "Pause" else "Play",
            actionIntent(ACTION_TOGGLE, 2),
        )
        builder.addAction(android.R.drawable.ic_media_ff, "Forward 10 s", actionIntent(ACTION_FORWARD, 3))
        // The compact view shows rewind, play/pause and next episode when there is one; otherwise
        // rewind, play/pause and forward.
        val compact = if (PlaybackBridge.hasNext) {
            builder.addAction(android.R.drawable.ic_media_next, "Next episode", actionIntent(ACTION_NEXT, 4))
            intArrayOf(0, 1, 3)
        } else {
            intArrayOf(0, 1, 2)
        }
        val style = MediaStyle().setShowActionsInCompactView(*compact)
        session?.let { style.setMediaSession(it.sessionToken) }
        builder.setStyle(style)
        return builder.build()
    }

    /**
     * Each button has its own request code and action, and FLAG_UPDATE_CURRENT reuses the existing
     * PendingIntent on every redraw.
     */
    private fun actionIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this, requestCode,
            Intent(this, PlaybackService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when it is missing, so a channel the user already has is
        // left as it is.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "What is playing, with play/pause and next episode"
                    setShowBadge(false)
                },
            )
        }
    }

    /**
     * Flipping playWhenReady also works while the player is buffering.
     */
    private fun togglePlay() {
        val p = PlaybackBridge.player ?: return
        p.playWhenReady = !p.playWhenReady
    }

    /**
     * Relative seeks go through the player screen ([MainActivity.playerSeekRequest]) so they get
     * its seek check and on-screen feedback; with no screen collecting, the player seeks directly.
     */
    private fun requestSeek(deltaMs: Long) {
        val requests = MainActivity.playerSeekRequest
        // The screen handles the seek only when something collects the flow and tryEmit finds
        // room. Otherwise the player seeks here, clamped at 0 but not at the duration: a rewind at
        // 4 000 ms lands on 0.
        if (requests.subscriptionCount.value > 0 && requests.tryEmit(deltaMs)) return
        PlaybackBridge.player?.let { p -> p.seekTo((p.currentPosition + deltaMs).coerceAtLeast(0L)) }
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() { PlaybackBridge.player?.play() }
        override fun onPause() { PlaybackBridge.player?.pause() }
        /**
         * Stop only pauses, so the player screen keeps its player.
         */
        override fun onStop() { PlaybackBridge.player?.pause() }
        override fun onSkipToNext() { PlaybackBridge.playNext() }
        override fun onFastForward() { requestSeek(SEEK_STEP_MS) }
        override fun onRewind() { requestSeek(-SEEK_STEP_MS) }
        /**
         * The absolute target becomes a delta so it goes through the same path: at 30 000 ms, a
         * seek to 90 000 sends +60 000.
         */
        override fun onSeekTo(pos: Long) {
            val p = PlaybackBridge.player ?: return
            requestSeek(pos - p.currentPosition)
        }
    }
}
