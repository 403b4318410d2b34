/*
 * Runs as a foreground service while downloads are active and keeps one ongoing progress
 * notification. Each start command first promotes the service to the foreground. It then launches
 * a coroutine that recovers interrupted downloads and collects the manager's active-downloads map.
 * A non-empty map refreshes the notification with summed byte counts. An empty map starts a
 * two-second wait, after which the service stops if the map is still empty.
 */
package com.zenmelix.app.data.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.zenmelix.app.MainActivity
import com.zenmelix.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the process alive during downloads.
 *
 * Recovers interrupted downloads when started, stops itself when all
 * downloads are done, and shows a single summary notification.
 */
class DownloadService : Service() {

    /**
     * The Main dispatcher keeps notification updates on the main thread. SupervisorJob lets one
     * failed child end without cancelling the others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var manager: DownloadManager
    private lateinit var notificationManager: NotificationManager

    override fun onCreate() {
        super.onCreate()
        manager = DownloadManager.get(this)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs on every start command, before any download work.
        // Android 14 requires the type declared in the manifest (dataSync) to be named here too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID_BASE, buildSummaryNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID_BASE, buildSummaryNotification())
        }

        // Each start command launches its own coroutine, and recovery finishes before collection
        // of the active map begins.
        scope.launch {
            manager.recoverInterruptedDownloads()
            // Watch active downloads; stop when all finish
            manager.activeDownloads.collect { active ->
                if (active.isEmpty()) {
                    // Brief grace period before stopping
                    delay(2000)
                    // The delay suspends this collector, so emissions during those two seconds go
                    // unhandled; rereading the current value shows whether downloads restarted
                    // meanwhile.
                    if (manager.activeDownloads.value.isEmpty()) {
                        stopSelf()
                    }
                    // Returning skips the notification update for an empty map, so the last
                    // progress stays visible while the service waits.
                    return@collect
                }
                updateNotifications(active)
            }
        }
        // START_STICKY asks the system to recreate a killed service, which reruns onStartCommand
        // with a null intent and so repeats recovery.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun updateNotifications(active: Map<String, DownloadManager.DownloadProgress>) {
        val totalDownloaded = active.values.sumOf { it.downloadedBytes }
        // Unknown sizes (zero or below) add nothing here while their downloaded bytes still count.
        // For example, 300 of 1000 plus 900 of unknown gives 1200 of 1000, which is clamped to
        // 100%.
        val totalSize = active.values.sumOf { if (it.totalBytes > 0) it.totalBytes else 0L }
        notificationManager.notify(
            NOTIFICATION_ID_BASE,
            buildSummaryNotification(active.size, totalDownloaded, totalSize)
        )
    }

    private fun buildSummaryNotification(
        count: Int = 0,
        downloaded: Long = 0,
        total: Long = 0
    ): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse one PendingIntent that
        // opens MainActivity.
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bolt)
            .setContentTitle(
                if (count == 0) "Preparing download…"
                else "Downloading $count file${if (count > 1) "s" else ""}"
            )
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        // The progress bar is determinate only when some size is known: 512 of 2048 bytes gives
        // 51200 / 2048 = 25%. Otherwise an indeterminate bar shows only the downloaded amount.
        if (total > 0) {
            val pct = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
            builder.setContentText("$pct% • ${manager.formatBytes(downloaded)} of ${manager.formatBytes(total)}")
                .setProgress(100, pct, false)
        } else {
            builder.setContentText(manager.formatBytes(downloaded))
                .setProgress(0, 0, true)
        }
        return builder.build()
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Downloads",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows download progress"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * This is the same id as DownloadNotifications.CHANNEL_ID, so both post to one channel and
         * share its settings.
         */
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID_BASE = 1000

        fun start(context: Context) {
            val intent = Intent(context, DownloadService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DownloadService::class.java))
        }
    }
}
