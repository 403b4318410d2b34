package com.zenmelix.app.data

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runtime hub for the remote app config.
 *
 * [CONFIG_URL] supplies the PMeta door, named switches, the search door and a
 * one-off announcement. The last good config is cached in [SharedPreferences],
 * the network refresh is best-effort and bounded by timeouts and a body-size
 * cap, and every apply re-arms the search door.
 */
object AppConfig {

    /** Where the remote config is fetched from. */
    const val CONFIG_URL = "https://meta.streamhub.example/app-config.json"

    /** Upper bound on the config response body. */
    private const val MAX_BODY_BYTES = 64 * 1024

    /**
     * Renaming these orphans the cached config and the seen id already stored.
     */
    private const val PREFS = "plavio_app_config"
    private const val KEY_LAST_GOOD = "last_good_json"
    private const val KEY_ANNOUNCEMENT_SEEN = "announcement_seen_id"

    /**
     * SupervisorJob and the no-op handler stop one failed launch from cancelling the scope or
     * crashing the process.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> },
    )

    /** Guards [start] so the hub is started exactly once per process. */
    private val started = AtomicBoolean(false)

    private val _state = MutableStateFlow(AppConfigSupport.EMPTY)

    /** The live remote config. [AppConfigSupport.EMPTY] until the first apply. */
    val state: StateFlow<AppConfigSupport.AppConfigData> = _state.asStateFlow()

    /** The config synchronously, for callers that must not suspend. */
    fun current(): AppConfigSupport.AppConfigData = _state.value

    /** The effective PMeta door for the current config. */
    fun pmetaDoor(): String = AppConfigSupport.pmetaDoor(current())

    /** The discovered PMeta manifest URL, or `null`. */
    fun pmetaManifestUrl(): String? = AppConfigSupport.pmetaManifestUrl(current())

    // ── switches ───────────────────────────────────────────────────────────

    /** Reads a named switch, with [fallback] as the caller-supplied default. */
    fun switchEnabled(key: String, fallback: Boolean): Boolean =
        AppConfigSupport.switchEnabled(current(), key, fallback)

    /** Whether warm triggers are on. Default: on. */
    fun warmTriggersEnabled(): Boolean = switchEnabled("warmTriggers", fallback = true)

    /** Whether the search index is enabled. Default: on. */
    fun searchIndexEnabled(): Boolean = switchEnabled("searchIndex", fallback = true)

    /** Switch for the feedback feature. Default: on. */
    fun feedbackEnabled(): Boolean = switchEnabled("feedback", fallback = true)

    /** Switch for the debrid integration. Default: on. */
    fun debridEnabled(): Boolean = switchEnabled("debrid", fallback = true)

    // ── refresh ────────────────────────────────────────────────────────────

    /**
     * Loads the cached config synchronously, then fetches in the background.
     *
     * Best-effort by construction: any cache read, fetch, or parse failure is
     * swallowed and the hub keeps whatever it last knew. A refresh that parses
     * to nothing is ignored rather than replacing the current value.
     */
    fun start(context: Context) {
        // Only the first caller wins compareAndSet; concurrent or repeated calls return at once.
        if (!started.compareAndSet(false, true)) return
        // The application context is kept because the background fetch can outlive the caller.
        val app = context.applicationContext

        runCatching {
            // A failure here must not stop the background fetch below.
            prefs(app).getString(KEY_LAST_GOOD, null)?.let { cached ->
                AppConfigSupport.parse(cached)?.let(::apply)
            }
        }

        scope.launch { runCatching { refresh(app) } }
    }

    private fun apply(data: AppConfigSupport.AppConfigData) {
        _state.value = data
        // Runs on every apply, cached or fetched, so the search door follows the live config.
        SearchSupport.searchDoorOverride = data.searchDoor
    }

    /** One fetch + parse + commit-on-success cycle. Never overwrites on failure. */
    private fun refresh(context: Context) {
        val json = fetch() ?: return
        val data = AppConfigSupport.parse(json) ?: return
        // The cache is written only after parse succeeds, so a later start never loads JSON that
        // fails to parse.
        prefs(context).edit().putString(KEY_LAST_GOOD, json).apply()
        apply(data)
    }

    @Suppress("TooGenericExceptionCaught")
    private fun fetch(): String? {
        val connection = URL(CONFIG_URL).openConnection() as HttpURLConnection
        // The read timeout bounds each blocking read, not the whole body.
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.setRequestProperty("User-Agent", "Plavio/0.14.12")
        connection.setRequestProperty("Accept", "application/json")
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // An unknown length reads as -1 and passes here; readCapped then enforces the cap
            // while streaming.
            if (connection.contentLengthLong > MAX_BODY_BYTES) return null
            connection.inputStream.use { readCapped(it) }
        } catch (e: Exception) {
            // Timeouts and I/O errors end here as null, leaving the current state untouched.
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun readCapped(stream: InputStream): String? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (true) {
            val read = stream.read(buf)
            if (read < 0) break
            // Checked before writing, so a body of exactly 65,536 bytes passes, and one byte more
            // returns null rather than handing truncated JSON to the parser.
            if (out.size() + read > MAX_BODY_BYTES) return null
            out.write(buf, 0, read)
        }
        // Decoded as UTF-8 whatever charset the response declares.
        return out.toString(Charsets.UTF_8.name())
    }

    // ── one-off announcements ──────────────────────────────────────────────

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The most recently seen announcement id, or null. */
    fun seenAnnouncementId(context: Context): String? =
        prefs(context).getString(KEY_ANNOUNCEMENT_SEEN, null)

    /** Remembers [id] as seen so the same announcement is not shown again. */
    fun markAnnouncementSeen(context: Context, id: String) {
        prefs(context).edit().putString(KEY_ANNOUNCEMENT_SEEN, id).apply()
    }

    /**
     * The announcement to show right now, or null — present and unseen. Reads
     * the live [current], so it tracks the refresh rather than a stale copy.
     */
    fun pendingAnnouncement(context: Context): AppConfigSupport.Announcement? {
        val announcement = current().announcement ?: return null
        // Only one seen id is kept, so after a newer one is marked, an earlier announcement that
        // comes back is pending again.
        return announcement.takeIf { it.id != seenAnnouncementId(context) }
    }
}
