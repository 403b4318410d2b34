/*
 * Schedules a background movie release check and posts the notifications it produces on their own
 * channel. ensureScheduled reads the settings flag, creates the channel and enqueues
 * MovieReleaseWorker as unique periodic work under WORK_NAME, which cancel later removes by the
 * same name. postMovieReleased checks that notifications are enabled and, on Android 13 and later,
 * that POST_NOTIFICATIONS is granted. It then posts a notification whose tap opens MainActivity
 * carrying a detail route.
 */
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
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.zenmelix.app.MainActivity
import com.zenmelix.app.R
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.nav.Routes

import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic movie release check and posts its notifications on a
 * dedicated channel.
 */
object MovieNotifications {

    const val CHANNEL_ID = "movie_releases"
    const val WORK_NAME = "movie_release_check"

    /** How often the release check runs. */
    const val CHECK_INTERVAL_HOURS = 12L

    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so changed name or description strings never reach
        // it through this method.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notif_channel_movies),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = context.getString(R.string.notif_channel_movies_desc) }
        )
    }

    fun ensureScheduled(context: Context) {
        val app = context.applicationContext
        // With the setting off nothing is enqueued, and work that is already scheduled stays until
        // cancel is called.
        if (!SettingsStore(app).movieNotifications) return
        ensureChannel(app)
        val request = PeriodicWorkRequest.Builder(MovieReleaseWorker::class.java, CHECK_INTERVAL_HOURS, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .addTag(WORK_NAME)
            .build()
        // KEEP drops the new request when work named WORK_NAME already exists, so repeated calls
        // do not restart the 12-hour period.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
    }

    fun postMovieReleased(context: Context, addonId: String, metaId: String, movieName: String) {
        val app = context.applicationContext
        if (!NotificationManagerCompat.from(app).areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        ensureChannel(app)

        val route = Routes.detail(addonId, "movie", metaId)
        val openIntent = Intent(app, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("com.zenmelix.app.OPEN_ROUTE", route)
            // If MainActivity is already on top, it gets this intent through onNewIntent instead
            // of being created again.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using the route hash as request code keeps each movie's PendingIntent separate, while
        // FLAG_UPDATE_CURRENT refreshes the extras when the same route is posted again.
        val pending = PendingIntent.getActivity(
            app, route.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val body = app.getString(R.string.notif_new_movie_text)
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_pulse_logo)
            .setContentTitle(movieName)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            // The id is the same route hash, so a later post for the same movie replaces the
            // earlier notification. A SecurityException thrown here is discarded, so the caller
            // never sees it.
            NotificationManagerCompat.from(app).notify(route.hashCode(), notification)
        } catch (_: SecurityException) {
        }
    }
}
