/*
 * Posts a tappable notification when a download finishes. Before posting, it checks the in-app
 * setting, the system notification switch and, on Android 13 and later, the POST_NOTIFICATIONS
 * permission. It shares the downloads channel id with DownloadService and creates that channel
 * only when it is missing.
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
import com.zenmelix.app.MainActivity
import com.zenmelix.app.R
import com.zenmelix.app.data.SettingsStore

/** Notifications for finished downloads. */
object DownloadNotifications {

    /** Shared channel with DownloadService. */
    const val CHANNEL_ID = "downloads"

    /** Creates the shared downloads channel if it doesn't exist yet. Safe to call repeatedly. */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Returning early leaves the importance and description that the channel's creator set.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Downloads",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Download progress and finished downloads"
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Posts a one-shot "Download finished" notification, respecting the user toggle
     * and runtime permission state. No-ops silently if any gate fails.
     */
    fun postDownloadFinished(context: Context, downloadId: String, itemTitle: String) {
        val app = context.applicationContext
        // The in-app setting is read first, so a disabled toggle skips every system query.
        if (!SettingsStore(app).downloadFinishedNotifications) return

        val compat = NotificationManagerCompat.from(app)
        if (!compat.areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
        }

        // The channel must exist before posting, because a notification posted to a missing
        // channel is not shown.
        ensureChannel(app)

        val openIntent = Intent(app, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("com.zenmelix.app.OPEN_ROUTE", "downloads")
            // CLEAR_TOP clears activities above an existing MainActivity, and SINGLE_TOP then
            // hands it this intent instead of recreating it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The download id's hash as request code keeps the PendingIntents of different downloads
        // apart.
        val tap = PendingIntent.getActivity(
            app, downloadId.hashCode(), openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val body = app.getString(R.string.notif_download_finished_text)
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_pulse_logo)
            .setContentTitle(itemTitle)
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        try {
            // The same download id always gives the same notification id, so a repeated finish
            // replaces the earlier notification.
            compat.notify(("dl_done_$downloadId").hashCode(), notification)
        } catch (_: SecurityException) {
            // Permission races — ignore.
        }
    }
}
