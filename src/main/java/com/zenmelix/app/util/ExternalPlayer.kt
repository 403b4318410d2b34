package com.zenmelix.app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.zenmelix.app.data.PlaybackHeaders
import com.zenmelix.app.data.PlaybackRequest
import java.io.File

/**
 * Hands a resolved stream to an installed external player via ACTION_VIEW,
 * passing request headers through the headers[] extra.
 */
object ExternalPlayer {

    private const val PREFS = "plavio_external_player"
    private const val KEY_HIDE_WARNING = "hide_protected_warning"

    /** True when the stream needs headers beyond user-agent, accept and
     *  accept-language, which a generic external player may not replay. */
    fun hasProtectedHeaders(request: PlaybackRequest): Boolean {
        val extra = PlaybackHeaders.buildPlaybackHeaders(request.headers, isTv = false)
        // Header names are lowercased so the check ignores case.
        return extra.keys.any { name ->
            name.lowercase() !in setOf("user-agent", "accept", "accept-language")
        }
    }

    fun warningSuppressed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_HIDE_WARNING, false)

    fun setWarningSuppressed(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_HIDE_WARNING, value).apply()
    }

    /** True when the user should be warned before launching externally. */
    fun needsWarning(context: Context, request: PlaybackRequest): Boolean =
        hasProtectedHeaders(request) && !warningSuppressed(context)

    /**
     * Launches the system chooser and toasts a clear message when no app
     * claims the video. Returns true iff the intent was dispatched.
     */
    fun play(context: Context, request: PlaybackRequest): Boolean {
        val (uri, mime) = resolveUri(context, request.streamUrl)
        if (uri == null) {
            Toast.makeText(context, "Can't open this stream in an external player", Toast.LENGTH_LONG).show()
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime ?: "video/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws, so the flag is added only in that case.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("title", request.title)
            val headers = PlaybackHeaders.externalPlayerHeaders(request.headers)
            if (headers.isNotEmpty()) {
                putExtra("headers", headers.map { "${it.key}: ${it.value}" }.toTypedArray())
            }
        }
        return try {
            context.startActivity(Intent.createChooser(intent, "Play video with").apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "No video player found — install VLC to play externally",
                Toast.LENGTH_LONG
            ).show()
            false
        }
    }

    /** Returns (shareable uri, mime); file:// urls are shared via FileProvider. */
    private fun resolveUri(context: Context, url: String): Pair<Uri?, String?> {
        return try {
            if (url.startsWith("file://", ignoreCase = true)) {
                val path = Uri.parse(url).path ?: return null to null
                val file = File(path)
                // A missing file yields a null uri, so play() shows its toast instead of
                // launching.
                if (!file.exists()) return null to null
                // The authority must match the provider declared in the manifest; an unconfigured
                // path throws and the catch below turns it into (null, null).
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", file
                )
                uri to "video/*"
            } else {
                Uri.parse(url) to PlaybackHeaders.inferMimeType(url)
            }
        } catch (_: Exception) {
            null to null
        }
    }
}
