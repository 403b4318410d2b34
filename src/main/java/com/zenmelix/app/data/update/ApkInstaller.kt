package com.zenmelix.app.data.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads an update's APK into `cacheDir/updates/` (shared through the app's FileProvider)
 * and hands it to the system installer, which installs it over the current version.
 */
object ApkInstaller {

    private const val DIR = "updates"

    /** Upper bound on an APK download. */
    private const val MAX_APK_BYTES = 200L * 1024 * 1024

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> },
    )

    /**
     * Downloads [url] as the APK of [version] and opens the installer. [onReady] runs once the
     * installer is opened, [onError] with a message to show otherwise; both on the main thread.
     */
    fun download(
        context: Context,
        url: String,
        version: String,
        onReady: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val app = context.applicationContext
        scope.launch {
            val apk = try {
                fetch(app, url, version)
            } catch (e: IOException) {
                withContext(Dispatchers.Main) { onError("Download failed: ${e.message ?: "network error"}") }
                return@launch
            }
            withContext(Dispatchers.Main) {
                val error = openInstaller(app, apk)
                if (error == null) onReady() else onError(error)
            }
        }
    }

    private fun fetch(context: Context, url: String, version: String): File {
        if (!url.startsWith("https://")) throw IOException("not a secure link")
        val dir = File(context.cacheDir, DIR).apply { mkdirs() }
        val target = File(dir, "zenmelix-" + version.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".apk")
        // Older downloads are of no further use.
        dir.listFiles()?.filter { it != target }?.forEach { it.delete() }
        val part = File(dir, target.name + ".part")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", "Plavio/0.14.12")
        try {
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("server answered $code")
            val expected = connection.contentLengthLong
            if (expected > MAX_APK_BYTES) throw IOException("file too large")
            var total = 0L
            connection.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        total += read
                        if (total > MAX_APK_BYTES) throw IOException("file too large")
                        out.write(buf, 0, read)
                    }
                }
            }
            if (expected >= 0 && total != expected) throw IOException("incomplete download")
            // An APK is a zip archive: anything else (an error page, a cut file) is refused.
            val magic = ByteArray(2)
            if (total >= 4) part.inputStream().use { it.read(magic) }
            if (magic[0] != 'P'.code.toByte() || magic[1] != 'K'.code.toByte()) {
                throw IOException("not an APK file")
            }
            if (!part.renameTo(target)) throw IOException("couldn't save the file")
            return target
        } catch (e: IOException) {
            part.delete()
            throw e
        } finally {
            connection.disconnect()
        }
    }

    /** Null when the installer opened, else the message to show. */
    private fun openInstaller(context: Context, apk: File): String? {
        // Installing needs the user's leave for this app; send them to that setting first.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(settings) }
            return "Allow installs from this app, then tap Update again."
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(install)
            null
        } catch (_: ActivityNotFoundException) {
            "No installer found on this device."
        }
    }
}
