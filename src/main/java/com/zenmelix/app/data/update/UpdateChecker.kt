package com.zenmelix.app.data.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.zenmelix.app.R
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks the update server for a build newer than the installed one.
 *
 * [UPDATE_URL] answers `{versionCode, version, notes, apkUrl}`; an update is a versionCode above
 * the installed one. The start check ([check]) honours the auto-check setting and a version the
 * user put off with "Later" ([skip]); the manual checks ([checkNowDetailed], [checkNow]) and the
 * remote minimum-version check ([checkMinVersion]) ignore both.
 */
object UpdateChecker {

    /** The newest build offered. */
    const val UPDATE_URL = "https://updates.zenmelix.example/latest.json"

    /** Upper bound on the response body. */
    private const val MAX_BODY_BYTES = 64 * 1024

    private const val PREFS = "plavio_updates"
    private const val KEY_AUTO_CHECK = "auto_check"
    private const val KEY_SKIPPED = "skipped_version"

    /** Notification channel for "update available" from [checkNow]. */
    const val CHANNEL_ID = "app_updates"
    private const val NOTIFICATION_ID = 0x0A11

    /** Outcome of a manual check, as the About screen reports it. */
    sealed class UpdateCheckResult {
        data class Update(val info: UpdateInfo) : UpdateCheckResult()
        object UpToDate : UpdateCheckResult()
        object Offline : UpdateCheckResult()
        data class Error(val message: String) : UpdateCheckResult()
    }

    /** For [checkNow], which is fired from a click and outlives it. */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> },
    )

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether the app looks for updates at start. Default: on. */
    fun isAutoCheckEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_CHECK, true)

    fun setAutoCheckEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_CHECK, enabled).apply()
    }

    /** "Later": the start check stays quiet about [version] (a newer one is offered again). */
    fun skip(context: Context, version: String) {
        prefs(context).edit().putString(KEY_SKIPPED, version).apply()
    }

    /** The installed build's version name, e.g. "0.14.12". */
    fun installedVersionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "?"

    private fun installedVersionCode(context: Context): Long = runCatching {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }.getOrDefault(Long.MAX_VALUE)

    /**
     * The start check: the newer build, or null when there is none, auto-check is off, the user
     * skipped that version, or the check failed.
     */
    suspend fun check(context: Context): UpdateInfo? {
        if (!isAutoCheckEnabled(context)) return null
        val info = (checkNowDetailed(context) as? UpdateCheckResult.Update)?.info ?: return null
        return info.takeIf { it.version != prefs(context).getString(KEY_SKIPPED, null) }
    }

    /**
     * The remote config asks for a newer build than this one: look for it whatever the
     * auto-check setting and any skipped version say.
     */
    suspend fun checkMinVersion(context: Context): UpdateInfo? =
        (checkNowDetailed(context) as? UpdateCheckResult.Update)?.info

    /** One check, with the reason when there is nothing to offer. */
    suspend fun checkNowDetailed(context: Context): UpdateCheckResult = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        if (!isOnline(app)) return@withContext UpdateCheckResult.Offline
        val connection = URL(UPDATE_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.setRequestProperty("User-Agent", "Plavio/0.14.12")
        connection.setRequestProperty("Accept", "application/json")
        try {
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) return@withContext UpdateCheckResult.Error("server answered $code")
            if (connection.contentLengthLong > MAX_BODY_BYTES) return@withContext UpdateCheckResult.Error("response too large")
            val body = connection.inputStream.use { readCapped(it) }
                ?: return@withContext UpdateCheckResult.Error("response too large")
            parse(body, installedVersionCode(app))
        } catch (e: UnknownHostException) {
            UpdateCheckResult.Offline
        } catch (e: ConnectException) {
            UpdateCheckResult.Offline
        } catch (e: NoRouteToHostException) {
            UpdateCheckResult.Offline
        } catch (e: SocketTimeoutException) {
            UpdateCheckResult.Offline
        } catch (e: IOException) {
            UpdateCheckResult.Error(e.message ?: e.javaClass.simpleName)
        } finally {
            connection.disconnect()
        }
    }

    /** [UpdateCheckResult.Update] only for a higher versionCode with an https APK link. */
    private fun parse(json: String, installedCode: Long): UpdateCheckResult {
        val root = runCatching { JSONObject(json) }.getOrNull()
            ?: return UpdateCheckResult.Error("unreadable answer")
        val remoteCode = root.optLong("versionCode", -1L)
        val version = root.optString("version").ifBlank { root.optString("versionName") }
        val apkUrl = root.optString("apkUrl")
        if (remoteCode < 0 || version.isBlank()) return UpdateCheckResult.Error("unreadable answer")
        if (remoteCode <= installedCode) return UpdateCheckResult.UpToDate
        if (!apkUrl.startsWith("https://")) return UpdateCheckResult.Error("no download link")
        return UpdateCheckResult.Update(UpdateInfo(version, root.optString("notes").trim(), apkUrl))
    }

    private fun readCapped(stream: InputStream): String? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (true) {
            val read = stream.read(buf)
            if (read < 0) break
            if (out.size() + read > MAX_BODY_BYTES) return null
            out.write(buf, 0, read)
        }
        return out.toString(Charsets.UTF_8.name())
    }

    private fun isOnline(context: Context): Boolean {
        // No active network at all is offline at once; anything else is found out by the request.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        return cm.activeNetwork != null
    }

    /**
     * "Check now" from the notification settings: runs in the background; a found update is
     * posted as a notification (tapping it opens the app, whose start check then prompts),
     * anything else is shown as a short toast.
     */
    fun checkNow(context: Context) {
        val app = context.applicationContext
        scope.launch {
            val result = checkNowDetailed(app)
            if (result is UpdateCheckResult.Update) {
                // Asked for by hand: a version put off with "Later" is offered again.
                prefs(app).edit().remove(KEY_SKIPPED).apply()
                if (postUpdateNotification(app, result.info)) return@launch
            }
            val text = when (result) {
                is UpdateCheckResult.Update -> "Update available: v${result.info.version}. Open the app to install it."
                UpdateCheckResult.UpToDate -> "You're on the latest version."
                UpdateCheckResult.Offline -> "Couldn't check — you're offline."
                is UpdateCheckResult.Error -> "Couldn't check for updates: ${result.message}"
            }
            withContext(Dispatchers.Main) { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
        }
    }

    /** False when notifications are off or not permitted. */
    private fun postUpdateNotification(context: Context, info: UpdateInfo): Boolean {
        val compat = NotificationManagerCompat.from(context)
        if (!compat.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Tells you when a new version of the app is available"
                },
            )
        }
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        } ?: return false
        val tap = PendingIntent.getActivity(
            context, NOTIFICATION_ID, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val body = info.notes.ifBlank { "Tap to update." }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_pulse_logo)
            .setContentTitle("Update available: v${info.version}")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        return try {
            compat.notify(NOTIFICATION_ID, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }
}
