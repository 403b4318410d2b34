package com.zenmelix.app.data.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zenmelix.app.MainActivity
import com.zenmelix.app.R
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.nav.Routes
import java.util.concurrent.TimeUnit

/**
 * Owns the episode-release notification plumbing: channel, WorkManager schedule, and the
 * actual [NotificationCompat] post.
 *
 * The schedule is a single unique periodic job that runs every 12 hours while the user has
 * [SettingsStore.episodeNotifications] enabled. The job requires a connected network and
 * battery not low.
 */
object EpisodeNotifications {

    /** Notification channel for new-episode alerts. */
    const val CHANNEL_ID = "episode_releases"
    /**
     * Used both as the unique-work name and as a tag.
     */
    const val WORK_NAME = "episode_check"
    const val CHECK_INTERVAL_HOURS = 12L

    /** Creates the channel if it doesn't exist. Safe to call repeatedly. */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_episodes),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notif_channel_episodes_desc)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Schedules the periodic episode-release check if the user has episode notifications
     * enabled. An already scheduled job is kept.
     */
    fun ensureScheduled(context: Context) {
        val app = context.applicationContext
        val store = SettingsStore(app)
        // A disabled toggle only skips scheduling; an already enqueued job stays until cancel is
        // called.
        if (!store.episodeNotifications) {
            return
        }
        ensureChannel(app)

        val request = PeriodicWorkRequestBuilder<EpisodeCheckWorker>(
            CHECK_INTERVAL_HOURS, TimeUnit.HOURS,
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .addTag(WORK_NAME)
            .build()

        // KEEP leaves an existing schedule in place, so changes to interval or constraints reach
        // only newly enqueued work.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /** Cancels the scheduled periodic job. Idempotent. */
    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
    }

    /** Posts a single new-episode notification. Tap opens the detail page. */
    fun postNewEpisode(
        context: Context,
        addonId: String,
        metaId: String,
        showName: String,
        season: Int,
        episode: Int,
        episodeTitle: String?,
    ) {
        // Bail silently if notifications are disabled or the permission is missing.
        val app = context.applicationContext
        // Unlike download notifications, no SettingsStore toggle is checked here; only system
        // state gates the post.
        val compat = NotificationManagerCompat.from(app)
        if (!compat.areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
        }

        ensureChannel(app)

        // The route serves as extra, request code and notification id, so all episodes of one show
        // share them.
        val route = Routes.detail(addonId, "series", metaId)
        val openIntent = Intent(app, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("com.zenmelix.app.OPEN_ROUTE", route)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val tap = PendingIntent.getActivity(
            app, route.hashCode(), openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Example: season 2, episode 5 gives "S2 E5".
        val seLabel = "S$season E$episode"
        // A null or blank title selects the untitled string, which takes only the label.
        val body = if (episodeTitle.isNullOrBlank()) {
            app.getString(R.string.notif_new_episode_text, seLabel)
        } else {
            app.getString(R.string.notif_new_episode_text_titled, seLabel, episodeTitle)
        }

        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_pulse_logo)
            .setContentTitle(showName)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        try {
            // Same id per show: a newer episode replaces the previous notification for that show.
            compat.notify(route.hashCode(), notification)
        } catch (_: SecurityException) {
            // Permission raced — swallow.
        }
    }
}
