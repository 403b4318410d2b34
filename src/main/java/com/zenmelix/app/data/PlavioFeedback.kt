package com.zenmelix.app.data

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sends feedback to Plavio: the anonymous playback outcome of each attempt ([report], to the
 * PlavioHD door's `/feedback`) and the message written on the feedback screen ([send], to the
 * feedback service). Both follow the remote `feedback` switch ([AppConfig.feedbackEnabled]).
 */
object PlavioFeedback {

    /** Where the feedback screen's messages go. */
    const val FEEDBACK_URL = "https://feedback.zenmelix.example/feedback"

    /** Upper bound on a written message, in characters. */
    const val MAX_MESSAGE_CHARS = 4000

    private const val PREFS = "plavio_feedback"
    private const val KEY_TOKEN = "token"
    private const val KEY_TOKEN_DAY = "token_day"

    /** What [send] ended with; [Failed.message] is shown to the user as is. */
    sealed class SendResult {
        object Sent : SendResult()
        data class Failed(val message: String) : SendResult()
    }

    /**
     * Posts one playback [outcome] to `{hdBaseUrl}/feedback`. Best-effort: failures are dropped,
     * and nothing is sent while the remote switch is off. The token rotates per UTC day.
     */
    suspend fun report(context: Context, hdBaseUrl: String, outcome: FeedbackSupport.Outcome) {
        if (!AppConfig.feedbackEnabled()) return
        withContext(Dispatchers.IO) {
            try {
                val token = dailyToken(context)
                post(hdBaseUrl.trimEnd('/') + "/feedback", FeedbackSupport.payloadJson(token, outcome))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // An unsent outcome only means one data point fewer.
            }
        }
    }

    /**
     * Sends a message from the feedback screen. A blank message is refused before anything is
     * sent. [contact] is optional (blank = anonymous); [addons] names the installed addons when
     * the user chose to include details.
     */
    suspend fun send(
        context: Context,
        category: String,
        message: String,
        contact: String,
        addons: List<String>?,
    ): SendResult {
        val text = message.trim()
        if (text.isEmpty()) return SendResult.Failed("Please write a message first.")
        if (text.length > MAX_MESSAGE_CHARS) {
            return SendResult.Failed("Your message is too long (max $MAX_MESSAGE_CHARS characters).")
        }
        if (!AppConfig.feedbackEnabled()) return SendResult.Failed("Feedback is turned off right now. Please try again later.")
        val body = buildJsonObject {
            put("v", 1)
            put("kind", "message")
            put("category", category)
            put("message", text)
            contact.trim().takeIf { it.isNotEmpty() }?.let { put("contact", it) }
            put("app", appVersion(context))
            if (addons != null) {
                put("device", "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                put("addons", buildJsonArray { addons.forEach { add(it) } })
            }
        }.toString()
        return withContext(Dispatchers.IO) {
            try {
                val code = post(FEEDBACK_URL, body)
                if (code in 200..299) SendResult.Sent
                else SendResult.Failed("Couldn't send feedback (error $code). Please try again later.")
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                SendResult.Failed("Couldn't send feedback — check your connection and try again.")
            }
        }
    }

    private fun post(url: String, json: String): Int {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 10_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("User-Agent", "Plavio/0.14.12")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        return try {
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            runCatching { (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } }
            code
        } finally {
            connection.disconnect()
        }
    }

    private fun dailyToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val decision = FeedbackSupport.tokenFor(
            storedToken = prefs.getString(KEY_TOKEN, null),
            storedEpochDay = prefs.getLong(KEY_TOKEN_DAY, -1L),
            nowMs = System.currentTimeMillis(),
            newToken = { UUID.randomUUID().toString() },
        )
        if (decision.changed) {
            prefs.edit().putString(KEY_TOKEN, decision.token).putLong(KEY_TOKEN_DAY, decision.epochDay).apply()
        }
        return decision.token
    }

    private fun appVersion(context: Context): String = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
    }.getOrDefault("unknown")
}
