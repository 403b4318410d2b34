package com.zenmelix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import com.zenmelix.app.data.db.Profiles
import java.io.File

const val SUB_DEFAULT_ON_IN_MY_LANGUAGES = 0
const val SUB_DEFAULT_ALWAYS_ON = 1
const val SUB_DEFAULT_OFF = 2

// Player resize modes: 0 = fit, 3 = fill, 4 = zoom.
val ASPECT_MODES: List<Pair<Int, String>> = listOf(
    0 to "Fit",
    3 to "Fill",
    4 to "Zoom"
)

/**
 * The list is sorted by display name, so its order follows the English names rather than the
 * codes.
 */
val SUBTITLE_LANGUAGE_OPTIONS: List<Pair<String, String>> = listOf(
    "en" to "English", "ar" to "Arabic", "bn" to "Bengali", "bs" to "Bosnian",
    "bg" to "Bulgarian", "zh" to "Chinese", "hr" to "Croatian", "cs" to "Czech",
    "da" to "Danish", "nl" to "Dutch", "fi" to "Finnish", "fr" to "French",
    "de" to "German", "el" to "Greek", "gu" to "Gujarati", "he" to "Hebrew",
    "hi" to "Hindi", "hu" to "Hungarian", "id" to "Indonesian", "it" to "Italian",
    "ja" to "Japanese", "ko" to "Korean", "ms" to "Malay", "mr" to "Marathi",
    "no" to "Norwegian", "fa" to "Persian", "pl" to "Polish", "pt" to "Portuguese",
    "pa" to "Punjabi", "ro" to "Romanian", "ru" to "Russian", "sr" to "Serbian",
    "sk" to "Slovak", "sl" to "Slovenian", "es" to "Spanish", "sv" to "Swedish",
    "ta" to "Tamil", "te" to "Telugu", "th" to "Thai", "tr" to "Turkish",
    "uk" to "Ukrainian", "ur" to "Urdu", "vi" to "Vietnamese"
).sortedBy { it.second }

/** Audio languages offered by the picker. Same ISO-639-1 set as subtitles. */
val AUDIO_LANGUAGE_OPTIONS: List<Pair<String, String>> = SUBTITLE_LANGUAGE_OPTIONS

/**
 * Values are ARGB ints. Hex literals above Int.MAX_VALUE are Long, so each needs toInt().
 */
val SUBTITLE_COLOR_OPTIONS: List<Pair<Int, String>> = listOf(
    Color.WHITE           to "White",
    0xFFFFD700.toInt()    to "Gold",
    0xFF00E5FF.toInt()    to "Cyan",
    0xFFFF5C5C.toInt()    to "Red",
    0xFF00FF88.toInt()    to "Mint",
    0xFF9B59B6.toInt()    to "Purple",
    0xFFF97316.toInt()    to "Orange",
    0xFF22C55E.toInt()    to "Green",
    0xFF3B82F6.toInt()    to "Blue",
    Color.BLACK           to "Black"
)

/** Names for colours that are not in [SUBTITLE_COLOR_OPTIONS], so that
 *  [subtitleColorName] does not render them as "Custom". */
private val SUBTITLE_COLOR_LEGACY_NAMES: Map<Int, String> = mapOf(
    -256     to "Yellow",  // 0xFFFFFF00 (-256)
    -16711681 to "Cyan",   // 0xFF00FFFF
    -16711936 to "Green",  // 0xFF00FF00
    -38476   to "Pink",     // 0xFFFF69B4
    -23296   to "Orange",   // 0xFFFFA500
    -65536   to "Red"       // 0xFFFF0000
)

val SUBTITLE_EDGE_COLOR_OPTIONS: List<Pair<Int, String>> = listOf(
    Color.BLACK        to "Black",
    Color.WHITE        to "White",
    0xFF00E5FF.toInt() to "Cyan",
    0xFFFF5C5C.toInt() to "Red"
)

val SUBTITLE_FONT_OPTIONS: List<Pair<Int, String>> = listOf(
    0 to "System",
    1 to "Sans",
    2 to "Serif",
    3 to "Mono"
)

/**
 * The top byte is alpha: 0xCC is 204/255, about 80% opaque, and 0xAA is about 67% opaque.
 */
val SUBTITLE_BG_OPTIONS: List<Pair<Int, String>> = listOf(
    Color.TRANSPARENT to "None",
    0xCC000000.toInt() to "Black",
    0xAA222222.toInt() to "Dark gray",
    0xAAFFFFFF.toInt() to "White",
    0xAA0000FF.toInt() to "Blue"
)

val SUBTITLE_SIZE_OPTIONS: List<Pair<Float, String>> = listOf(
    0.75f to "Small",
    1.00f to "Normal",
    1.30f to "Large",
    1.60f to "Extra large"
)

// Caption edge types: 0 = none, 1 = outline, 2 = drop shadow, 3 = raised, 4 = depressed.
val SUBTITLE_EDGE_OPTIONS: List<Pair<Int, String>> = listOf(
    0 to "None",
    1 to "Outline",
    2 to "Drop shadow",
    3 to "Raised",
    4 to "Depressed"
)

// --- Quality & Autoplay options ----------------------------------------------
/** Preferred quality order, highest first. */
val QUALITY_ORDER_OPTIONS: List<String> = listOf("2160p", "1080p", "720p", "480p")

/** Pickers for the autoplay-next quality dropdown ("Auto" + the order set above). */
val AUTOPLAY_QUALITY_OPTIONS: List<String> = listOf("Auto") + QUALITY_ORDER_OPTIONS

/** Cap autoplay-next file size to a max GB (0 = no cap). */
val AUTOPLAY_SIZE_OPTIONS: List<Pair<Int, String>> = listOf(
    0  to "No limit",
    2  to "Under 2 GB",
    5  to "Under 5 GB",
    10 to "Under 10 GB",
    20 to "Under 20 GB"
)

// --- Buffer presets --------------------------------------------------------
val BUFFER_PRESETS: List<Pair<String, Triple<Int, Int, Int>>> = listOf(
    "Low"        to Triple(10_000, 30_000, 1_500),
    "Balanced"   to Triple(15_000, 50_000, 2_500),
    "Aggressive" to Triple(30_000, 100_000, 5_000)
)

// --- Disk cache size options (MB) -----------------------------------------
val DISK_CACHE_OPTIONS: List<Pair<Int, String>> = listOf(
    0     to "Off",
    100   to "100 MB",
    500   to "500 MB",
    1024  to "1 GB"
)

// --- Helpers --------------------------------------------------------------

fun subtitleLanguageName(code: String): String =
    SUBTITLE_LANGUAGE_OPTIONS.firstOrNull { it.first == code }?.second ?: code.uppercase()

/**
 * An unknown code is shown uppercased, e.g. "xx" becomes "XX".
 */
fun audioLanguageName(code: String): String =
    AUDIO_LANGUAGE_OPTIONS.firstOrNull { it.first == code }?.second ?: code.uppercase()

/**
 * Any mode other than 1 or 2, including unknown values, is named "On in my languages".
 */
fun subtitleDefaultModeName(mode: Int): String = when (mode) {
    SUB_DEFAULT_ALWAYS_ON  -> "Always on"
    SUB_DEFAULT_OFF        -> "Off"
    else                   -> "On in my languages"
}

/**
 * An unknown index is named "System", the same as index 0.
 */
fun subtitleFontName(index: Int): String =
    SUBTITLE_FONT_OPTIONS.firstOrNull { it.first == index }?.second ?: "System"

/**
 * The current options are checked before the legacy names. Two different values can both read
 * "Cyan" or "Red", e.g. 0xFF00E5FF and 0xFF00FFFF.
 */
fun subtitleColorName(color: Int): String =
    SUBTITLE_COLOR_OPTIONS.firstOrNull { it.first == color }?.second
        ?: SUBTITLE_COLOR_LEGACY_NAMES[color]
        ?: "Custom"

fun subtitleEdgeColorName(color: Int): String =
    SUBTITLE_EDGE_COLOR_OPTIONS.firstOrNull { it.first == color }?.second ?: "Custom"

fun subtitleBgName(color: Int): String =
    SUBTITLE_BG_OPTIONS.firstOrNull { it.first == color }?.second ?: "Custom"

/**
 * The float comparison is exact, so only the listed values get a name. Otherwise the scale is
 * truncated to a percentage, e.g. 1.25f gives "125%".
 */
fun subtitleSizeName(scale: Float): String =
    SUBTITLE_SIZE_OPTIONS.firstOrNull { it.first == scale }?.second
        ?: "${(scale * 100).toInt()}%"

/**
 * An unknown edge type is named "Drop shadow", the same as index 2.
 */
fun subtitleEdgeName(index: Int): String =
    SUBTITLE_EDGE_OPTIONS.firstOrNull { it.first == index }?.second ?: "Drop shadow"

/**
 * Whether a track's language tag matches the preferred language code.
 *
 * Both sides are lowercased, trimmed and passed through [canonicalLangTag]; they match if
 * they are equal or if one is the other followed by a "-" subtag (e.g. "pt" and "pt-br").
 * A null or blank tag never matches.
 */
fun subtitleLangMatches(tag: String?, preferredCode: String): Boolean {
    // Lowercasing must happen before canonicalLangTag, whose 3-letter keys are all lowercase.
    val t = tag?.lowercase()?.trim().orEmpty()
    if (t.isEmpty()) return false
    val p = preferredCode.lowercase().trim()
    val tc = canonicalLangTag(t)
    val pc = canonicalLangTag(p)
    if (tc == pc) return true
    // Matching works in both directions, so a preferred "pt" accepts a track tagged "pt-br", and a
    // preferred "pt-br" accepts a plain "pt" track.
    return tc.startsWithSubtag(pc) || pc.startsWithSubtag(tc)
}

/** Splits a tag on "-" or "_", maps a 3-letter ISO-639-2 primary subtag to its
 *  2-letter ISO-639-1 equivalent where known, and rejoins the parts with "-". */
private fun canonicalLangTag(tag: String): String {
    // Accepting "_" as a separator lets "pt_BR" compare equal to "pt-br". Split always returns at
    // least one element, so parts[0] exists even for an empty code.
    val parts = tag.split('-', '_')
    val head = when (parts[0]) {
        "eng" -> "en";  "ara" -> "ar";  "por", "pob" -> "pt"
        "spa" -> "es";  "fra", "fre" -> "fr";  "deu", "ger" -> "de"
        "ita" -> "it";  "rus" -> "ru";  "tur" -> "tr";  "ron", "rum" -> "ro"
        "hun" -> "hu";  "nld", "dut" -> "nl";  "ell", "gre" -> "el"
        "ces", "cze" -> "cs";  "zho", "chi" -> "zh";  "jpn" -> "ja"
        "kor" -> "ko";  "ind" -> "id";  "msa", "may" -> "ms";  "heb" -> "he"
        "fin" -> "fi";  "nor", "nob" -> "no";  "pol" -> "pl";  "bul" -> "bg"
        "ben" -> "bn";  "bos" -> "bs";  "cat" -> "ca";  "dan" -> "da"
        "guj" -> "gu";  "hin" -> "hi";  "hrv" -> "hr";  "mar" -> "mr"
        "pan" -> "pa";  "srp", "scc" -> "sr";  "slk", "slo" -> "sk";  "slv" -> "sl"
        "swe" -> "sv";  "tam" -> "ta";  "tel" -> "te";  "tha" -> "th"
        "ukr" -> "uk";  "urd" -> "ur";  "vie" -> "vi"
        else -> parts[0]
    }
    // Rejoining with "-" normalises the separator, e.g. "por_br" becomes "pt-br".
    return (listOf(head) + parts.drop(1)).joinToString("-")
}

/** True if this string starts with [prefix], followed by a "-" subtag separator (so
 *  "pt-br" startsWithSubtag "pt" -> true, but "ptx" startsWithSubtag "pt" -> false). */
private fun String.startsWithSubtag(prefix: String): Boolean =
    length > prefix.length && startsWith(prefix) && this[prefix.length] == '-'

/**
 * A value not in the list is still named, e.g. 3 gives "Under 3 GB". Zero or a negative value
 * reads as "No limit".
 */
fun autoplaySizeName(gb: Int): String =
    AUTOPLAY_SIZE_OPTIONS.firstOrNull { it.first == gb }?.second
        ?: if (gb <= 0) "No limit" else "Under $gb GB"

fun bufferPresetName(minMs: Int, maxMs: Int, forPlaybackMs: Int): String {
    // Triple equality is structural, so all three values must match a preset exactly.
    val preset = BUFFER_PRESETS.firstOrNull { it.second == Triple(minMs, maxMs, forPlaybackMs) }
    // Integer division truncates, e.g. 15_500 ms is shown as "15s".
    return preset?.first ?: "Custom (${minMs / 1000}s / ${maxMs / 1000}s)"
}

/**
 * An unlisted size stays in MB, e.g. 2048 gives "2048 MB", not "2 GB".
 */
fun diskCacheName(mb: Int): String =
    DISK_CACHE_OPTIONS.firstOrNull { it.first == mb }?.second
        ?: if (mb <= 0) "Off" else "$mb MB"

/**
 * The app's settings, kept in one SharedPreferences file.
 *
 * Settings that belong to a viewer (subtitle and audio languages, stream and autoplay rules,
 * Home catalogs, Continue Watching dismissals, live-TV favourites…) are profile-scoped: when
 * [setActiveProfileId] moves to another profile, the outgoing profile's values are snapshotted
 * into that profile's own file and the incoming profile's snapshot is applied. Everything else
 * (keys, tokens, notifications, appearance, profile ids) is shared by all profiles.
 *
 * Ordered lists are stored as newline-joined strings, unordered ones as string sets, so a backup
 * written from [exportAllPrefs] carries them as text or arrays.
 */
class SettingsStore(context: Context) {

    private val appContext: Context = context.applicationContext ?: context
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- typed access ------------------------------------------------------------------------
    // Values restored from a backup may come back as another type (a JSON 0 is an Int even where a
    // Long is kept), so each reader falls back to converting whatever is stored.

    private fun raw(key: String): Any? = prefs.all[key]

    private fun string(key: String): String? =
        (try { prefs.getString(key, null) } catch (_: ClassCastException) { raw(key)?.toString() })
            ?.takeIf { it.isNotBlank() }

    private fun putString(key: String, value: String?) {
        prefs.edit().apply { if (value.isNullOrBlank()) remove(key) else putString(key, value) }.apply()
    }

    private fun bool(key: String, default: Boolean): Boolean =
        try { prefs.getBoolean(key, default) } catch (_: ClassCastException) {
            raw(key)?.toString()?.toBooleanStrictOrNull() ?: default
        }

    private fun putBool(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }

    private fun int(key: String, default: Int): Int =
        try { prefs.getInt(key, default) } catch (_: ClassCastException) {
            when (val v = raw(key)) { is Number -> v.toInt(); is String -> v.toIntOrNull() ?: default; else -> default }
        }

    private fun putInt(key: String, value: Int) { prefs.edit().putInt(key, value).apply() }

    private fun long(key: String, default: Long): Long =
        try { prefs.getLong(key, default) } catch (_: ClassCastException) {
            when (val v = raw(key)) { is Number -> v.toLong(); is String -> v.toLongOrNull() ?: default; else -> default }
        }

    private fun putLong(key: String, value: Long) { prefs.edit().putLong(key, value).apply() }

    /** An ordered list; a backup may have restored it as a set, whose order is then lost. */
    private fun list(key: String, default: List<String> = emptyList()): List<String> {
        val text = try { prefs.getString(key, null) } catch (_: ClassCastException) {
            return (raw(key) as? Set<*>)?.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) } ?: default
        } ?: return default
        return text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun putList(key: String, value: List<String>) {
        prefs.edit().putString(key, value.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")).apply()
    }

    private fun stringSet(key: String): Set<String> =
        try { prefs.getStringSet(key, null)?.toSet() ?: emptySet() } catch (_: ClassCastException) {
            raw(key)?.toString()?.lines()?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
        }

    private fun putSet(key: String, value: Set<String>) {
        // A copy, because SharedPreferences keeps the instance it is handed.
        prefs.edit().putStringSet(key, HashSet(value)).apply()
    }

    // ---- profiles ----------------------------------------------------------------------------

    /** The profile seeded on first start; [ProfilesManager] creates its row under this id. */
    fun getDefaultProfileId(): String = string(KEY_DEFAULT_PROFILE) ?: Profiles.DEFAULT_ID

    fun setDefaultProfileId(id: String) { prefs.edit().putString(KEY_DEFAULT_PROFILE, id).commit() }

    /** Blank until a profile has been applied. */
    fun getActiveProfileId(): String = string(KEY_ACTIVE_PROFILE).orEmpty()

    /**
     * Makes [id] the active profile. Moving from another profile snapshots the outgoing
     * profile's settings and applies the incoming one's (a profile never seen before starts from
     * the defaults). The very first activation, with no active profile yet, keeps the settings
     * as they are. Written with commit(), because a switch is followed by a process restart.
     */
    fun setActiveProfileId(id: String) {
        val previous = getActiveProfileId()
        if (previous != id) {
            if (previous.isNotBlank()) {
                snapshotProfile(previous)
                applyProfile(id)
            }
        }
        prefs.edit().putString(KEY_ACTIVE_PROFILE, id).commit()
    }

    /** A profile queued for the next cold start; blank when none is. */
    fun getPendingSwitchProfileId(): String = string(KEY_PENDING_SWITCH_PROFILE).orEmpty()

    fun setPendingSwitchProfileId(id: String) {
        prefs.edit().apply { if (id.isBlank()) remove(KEY_PENDING_SWITCH_PROFILE) else putString(KEY_PENDING_SWITCH_PROFILE, id) }.commit()
    }

    private fun profilePrefs(id: String): SharedPreferences =
        appContext.getSharedPreferences(PROFILE_PREFS_PREFIX + id.replace(Regex("[^A-Za-z0-9_-]"), "_"), Context.MODE_PRIVATE)

    /** Copies the profile-scoped settings now in force into [id]'s own file, replacing its old copy. */
    internal fun snapshotProfile(id: String) {
        val all = prefs.all
        val edit = profilePrefs(id).edit().clear()
        for (key in PROFILE_KEYS) putAny(edit, key, all[key] ?: continue)
        edit.commit()
    }

    /** Puts [id]'s snapshot in force; a profile without one gets the defaults. */
    internal fun applyProfile(id: String) {
        val saved = profilePrefs(id).all
        val edit = prefs.edit()
        for (key in PROFILE_KEYS) {
            val value = saved[key]
            if (value == null) edit.remove(key) else putAny(edit, key, value)
        }
        edit.commit()
    }

    // ---- profile photo and account profile ----------------------------------------------------

    /** "photo", "preset:<id>" or blank. */
    val profileAvatar: String get() = string(KEY_PROFILE_AVATAR).orEmpty()

    fun setProfileAvatar(value: String) = putString(KEY_PROFILE_AVATAR, value)

    val profileUserName: String? get() = string(KEY_PROFILE_NAME)

    fun setProfileName(name: String) = putString(KEY_PROFILE_NAME, name.trim())

    fun profilePhotoFile(): File = File(appContext.filesDir, PROFILE_PHOTO_FILE)

    fun readProfilePhotoBytes(): ByteArray? =
        runCatching { profilePhotoFile().takeIf { it.isFile }?.readBytes() }.getOrNull()

    /** Writes the photo through a temporary file, so a failed write never leaves half a picture. */
    fun writeProfilePhoto(bytes: ByteArray) {
        val target = profilePhotoFile()
        val tmp = File(target.parentFile, "$PROFILE_PHOTO_FILE.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(target)) {
            target.writeBytes(bytes)
            tmp.delete()
        }
    }

    fun deleteProfilePhoto() {
        runCatching { profilePhotoFile().delete() }
    }

    /**
     * Sets the photo from a local file path; a blank path removes the photo, and an avatar that
     * pointed at it falls back to none.
     */
    fun setProfilePhoto(path: String) {
        if (path.isBlank()) {
            deleteProfilePhoto()
            if (profileAvatar == "photo") setProfileAvatar("")
            return
        }
        writeProfilePhoto(File(path).readBytes())
        setProfileAvatar("photo")
    }

    /** The Google account an older version signed in with, if one is still recorded. */
    fun legacyGoogleAccountName(): String? = string(KEY_LEGACY_GOOGLE_ACCOUNT)

    var googleMigrationPromptShown: Boolean
        get() = bool(KEY_GOOGLE_MIGRATION_PROMPT_SHOWN, false)
        set(value) = putBool(KEY_GOOGLE_MIGRATION_PROMPT_SHOWN, value)

    // ---- app -----------------------------------------------------------------------------------

    var onboardingDone: Boolean
        get() = bool(KEY_ONBOARDING_DONE, false)
        set(value) = putBool(KEY_ONBOARDING_DONE, value)

    fun isPreinstallDone(addonId: String): Boolean = addonId in stringSet(KEY_PREINSTALL_DONE)

    fun setPreinstallDone(addonId: String) = putSet(KEY_PREINSTALL_DONE, stringSet(KEY_PREINSTALL_DONE) + addonId)

    /** Forgets which bundled addons were installed, so they are seeded again. */
    fun clearPreinstallFlags() { prefs.edit().remove(KEY_PREINSTALL_DONE).commit() }

    var appTheme: String
        get() = string(KEY_APP_THEME) ?: "ONYX"
        set(value) = putString(KEY_APP_THEME, value)

    var accentName: String
        get() = string(KEY_ACCENT) ?: "WHITE"
        set(value) = putString(KEY_ACCENT, value)

    val cwArtworkPoster: Boolean get() = bool(KEY_CW_ARTWORK_POSTER, false)

    fun setCwArtworkPoster(value: Boolean) = putBool(KEY_CW_ARTWORK_POSTER, value)

    /** Opt-in crash reporting. */
    var sentryEnabled: Boolean
        get() = bool(KEY_SENTRY_ENABLED, false)
        set(value) = putBool(KEY_SENTRY_ENABLED, value)

    val autoBackupEnabled: Boolean get() = bool(KEY_AUTO_BACKUP, false)

    fun setAutoBackupEnabled(value: Boolean) = putBool(KEY_AUTO_BACKUP, value)

    var autoBackupPending: Boolean
        get() = bool(KEY_AUTO_BACKUP_PENDING, false)
        set(value) = putBool(KEY_AUTO_BACKUP_PENDING, value)

    var autoBackupLastState: String?
        get() = string(KEY_AUTO_BACKUP_LAST_STATE)
        set(value) = putString(KEY_AUTO_BACKUP_LAST_STATE, value)

    // ---- notifications -------------------------------------------------------------------------

    var episodeNotifications: Boolean
        get() = bool(KEY_EPISODE_NOTIFICATIONS, true)
        set(value) = putBool(KEY_EPISODE_NOTIFICATIONS, value)

    var movieNotifications: Boolean
        get() = bool(KEY_MOVIE_NOTIFICATIONS, true)
        set(value) = putBool(KEY_MOVIE_NOTIFICATIONS, value)

    var downloadFinishedNotifications: Boolean
        get() = bool(KEY_DOWNLOAD_NOTIFICATIONS, true)
        set(value) = putBool(KEY_DOWNLOAD_NOTIFICATIONS, value)

    // ---- player --------------------------------------------------------------------------------

    /** Start playing as soon as the player opens. */
    val autoplay: Boolean get() = bool(KEY_AUTOPLAY, true)

    fun setAutoplay(value: Boolean) = putBool(KEY_AUTOPLAY, value)

    val autoPlayNext: Boolean get() = bool(KEY_AUTOPLAY_NEXT, true)

    fun setAutoPlayNext(value: Boolean) = putBool(KEY_AUTOPLAY_NEXT, value)

    val keepScreenOn: Boolean get() = bool(KEY_KEEP_SCREEN_ON, true)

    fun setKeepScreenOn(value: Boolean) = putBool(KEY_KEEP_SCREEN_ON, value)

    val showSkipButton: Boolean get() = bool(KEY_SHOW_SKIP, true)

    fun setShowSkipButton(value: Boolean) = putBool(KEY_SHOW_SKIP, value)

    val forceSeekAnyStream: Boolean get() = bool(KEY_FORCE_SEEK, false)

    fun setForceSeekAnyStream(value: Boolean) = putBool(KEY_FORCE_SEEK, value)

    val pipEnabled: Boolean get() = bool(KEY_PIP, true)

    fun setPipEnabled(value: Boolean) = putBool(KEY_PIP, value)

    /** A [PlayerChoice] name. */
    val preferredPlayer: String get() = string(KEY_PREFERRED_PLAYER) ?: PlayerChoice.BUILT_IN.name

    fun setPreferredPlayer(name: String) = putString(KEY_PREFERRED_PLAYER, name)

    /** ISO-639-1 code, or null for the title's own default audio. */
    val preferredAudioLanguage: String? get() = string(KEY_AUDIO_LANGUAGE)

    fun setPreferredAudioLanguage(code: String?) = putString(KEY_AUDIO_LANGUAGE, code)

    val bufferMinMs: Int get() = int(KEY_BUFFER_MIN, BUFFER_PRESETS[1].second.first)
    val bufferMaxMs: Int get() = int(KEY_BUFFER_MAX, BUFFER_PRESETS[1].second.second)
    val bufferForPlaybackMs: Int get() = int(KEY_BUFFER_PLAYBACK, BUFFER_PRESETS[1].second.third)

    fun setBufferPreset(minMs: Int, maxMs: Int, forPlaybackMs: Int) {
        prefs.edit().putInt(KEY_BUFFER_MIN, minMs).putInt(KEY_BUFFER_MAX, maxMs)
            .putInt(KEY_BUFFER_PLAYBACK, forPlaybackMs).apply()
    }

    /** Megabytes of played media cached on the device; 0 turns the cache off. */
    val diskCacheMb: Int get() = int(KEY_DISK_CACHE_MB, 0)

    fun setDiskCacheMb(mb: Int) = putInt(KEY_DISK_CACHE_MB, mb.coerceAtLeast(0))

    /** Hosts whose streams proved unseekable; the player stops offering seeks on them. */
    val unseekableHosts: Set<String> get() = stringSet(KEY_UNSEEKABLE_HOSTS)

    fun setUnseekableHosts(hosts: Set<String>) = putSet(KEY_UNSEEKABLE_HOSTS, hosts)

    var shuffleEpisodes: Boolean
        get() = bool(KEY_SHUFFLE_EPISODES, false)
        set(value) = putBool(KEY_SHUFFLE_EPISODES, value)

    var nuvioNotWebReady: Boolean
        get() = bool(KEY_NUVIO_NOT_WEB_READY, false)
        set(value) = putBool(KEY_NUVIO_NOT_WEB_READY, value)

    var nuvioMalId: Int
        get() = int(KEY_NUVIO_MAL_ID, 0)
        set(value) = putInt(KEY_NUVIO_MAL_ID, value)

    // ---- streams -------------------------------------------------------------------------------

    /** Preferred quality order, highest priority first. */
    var qualityOrder: List<String>
        get() = list(KEY_QUALITY_ORDER, QUALITY_ORDER_OPTIONS).ifEmpty { QUALITY_ORDER_OPTIONS }
        set(value) = putList(KEY_QUALITY_ORDER, value)

    /** Play picks the stream matching the quality and size rule. */
    var streamAutoplay: Boolean
        get() = bool(KEY_STREAM_AUTOPLAY, false)
        set(value) = putBool(KEY_STREAM_AUTOPLAY, value)

    /** One of [AUTOPLAY_QUALITY_OPTIONS]; "Auto" lets [adaptiveQualityCap] decide. */
    var autoplayQuality: String
        get() = string(KEY_AUTOPLAY_QUALITY) ?: "Auto"
        set(value) = putString(KEY_AUTOPLAY_QUALITY, value)

    /** Size cap in GB for the autoplayed stream; 0 means no cap. */
    var autoplayMaxSizeGb: Int
        get() = int(KEY_AUTOPLAY_MAX_GB, 0)
        set(value) = putInt(KEY_AUTOPLAY_MAX_GB, value)

    /**
     * The quality "Auto" stops at: 720p on a metered connection, otherwise what the screen can
     * show (720p, 1080p), and no cap on screens above 1080 lines.
     */
    fun adaptiveQualityCap(): String? {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (runCatching { cm?.isActiveNetworkMetered == true }.getOrDefault(false)) return "720p"
        val metrics = appContext.resources.displayMetrics
        val lines = minOf(metrics.widthPixels, metrics.heightPixels)
        return when {
            lines <= 0 -> null
            lines <= 720 -> "720p"
            lines <= 1080 -> "1080p"
            else -> null
        }
    }

    var streamAddonLogos: Boolean
        get() = bool(KEY_STREAM_ADDON_LOGOS, true)
        set(value) = putBool(KEY_STREAM_ADDON_LOGOS, value)

    var streamSizeBadges: Boolean
        get() = bool(KEY_STREAM_SIZE_BADGES, true)
        set(value) = putBool(KEY_STREAM_SIZE_BADGES, value)

    var streamBadgeTop: Boolean
        get() = bool(KEY_STREAM_BADGE_TOP, false)
        set(value) = putBool(KEY_STREAM_BADGE_TOP, value)

    /** A BadgeStyle name. */
    var streamCapsuleStyle: String
        get() = string(KEY_STREAM_CAPSULE_STYLE) ?: "GROUPED"
        set(value) = putString(KEY_STREAM_CAPSULE_STYLE, value)

    var streamCapsuleGroupResolution: Boolean
        get() = bool(KEY_CAPSULE_RESOLUTION, true)
        set(value) = putBool(KEY_CAPSULE_RESOLUTION, value)

    var streamCapsuleGroupHdr: Boolean
        get() = bool(KEY_CAPSULE_HDR, true)
        set(value) = putBool(KEY_CAPSULE_HDR, value)

    var streamCapsuleGroupAudio: Boolean
        get() = bool(KEY_CAPSULE_AUDIO, true)
        set(value) = putBool(KEY_CAPSULE_AUDIO, value)

    var streamCapsuleGroupLanguages: Boolean
        get() = bool(KEY_CAPSULE_LANGUAGES, true)
        set(value) = putBool(KEY_CAPSULE_LANGUAGES, value)

    var streamCapsuleGroupSourceCodec: Boolean
        get() = bool(KEY_CAPSULE_SOURCE_CODEC, true)
        set(value) = putBool(KEY_CAPSULE_SOURCE_CODEC, value)

    // ---- subtitles -----------------------------------------------------------------------------

    /** Preferred subtitle languages, highest priority first. */
    var subtitleLanguages: List<String>
        get() = list(KEY_SUBTITLE_LANGUAGES)
        set(value) = putList(KEY_SUBTITLE_LANGUAGES, value)

    /** One of SUB_DEFAULT_ON_IN_MY_LANGUAGES, SUB_DEFAULT_ALWAYS_ON, SUB_DEFAULT_OFF. */
    var subtitleDefaultMode: Int
        get() = int(KEY_SUBTITLE_DEFAULT_MODE, SUB_DEFAULT_ON_IN_MY_LANGUAGES)
        set(value) = putInt(KEY_SUBTITLE_DEFAULT_MODE, value)

    var subtitleOnlyMyLanguages: Boolean
        get() = bool(KEY_SUBTITLE_ONLY_MINE, false)
        set(value) = putBool(KEY_SUBTITLE_ONLY_MINE, value)

    var subtitlePreferSdh: Boolean
        get() = bool(KEY_SUBTITLE_PREFER_SDH, false)
        set(value) = putBool(KEY_SUBTITLE_PREFER_SDH, value)

    var subtitleForcedAutoShow: Boolean
        get() = bool(KEY_SUBTITLE_FORCED_AUTO, true)
        set(value) = putBool(KEY_SUBTITLE_FORCED_AUTO, value)

    var subtitleSaveWithDownloads: Boolean
        get() = bool(KEY_SUBTITLE_SAVE_WITH_DOWNLOADS, true)
        @JvmName("putSubtitleSaveWithDownloads") set(value) = putBool(KEY_SUBTITLE_SAVE_WITH_DOWNLOADS, value)

    fun setSubtitleSaveWithDownloads(value: Boolean) { subtitleSaveWithDownloads = value }

    var subtitleAutoFetchOnline: Boolean
        get() = bool(KEY_SUBTITLE_AUTO_FETCH, true)
        @JvmName("putSubtitleAutoFetchOnline") set(value) = putBool(KEY_SUBTITLE_AUTO_FETCH, value)

    fun setSubtitleAutoFetchOnline(value: Boolean) { subtitleAutoFetchOnline = value }

    /** Global subtitle delay; positive values show subtitles later. */
    var subtitleOffsetMs: Long
        get() = long(KEY_SUBTITLE_OFFSET, 0L)
        set(value) = putLong(KEY_SUBTITLE_OFFSET, value)

    /** The delay saved for one video, or the global [subtitleOffsetMs] when none is. */
    fun subtitleDelayMsFor(videoId: String): Long =
        if (videoId.isBlank() || !prefs.contains(KEY_SUBTITLE_DELAY_PREFIX + videoId)) subtitleOffsetMs
        else long(KEY_SUBTITLE_DELAY_PREFIX + videoId, subtitleOffsetMs)

    fun setSubtitleDelayMsFor(videoId: String, delayMs: Long) {
        if (videoId.isNotBlank()) putLong(KEY_SUBTITLE_DELAY_PREFIX + videoId, delayMs)
    }

    /** Follow Android's caption style instead of the app's own. */
    var useSystemCaptions: Boolean
        get() = bool(KEY_SUBTITLE_SYSTEM_CAPTIONS, false)
        set(value) = putBool(KEY_SUBTITLE_SYSTEM_CAPTIONS, value)

    val subtitleFontSizeSp: Int get() = int(KEY_SUBTITLE_FONT_SP, 18)

    fun setSubtitleFontSizeSp(sp: Int) = putInt(KEY_SUBTITLE_FONT_SP, sp)

    val subtitleBold: Boolean get() = bool(KEY_SUBTITLE_BOLD, false)

    fun setSubtitleBold(value: Boolean) = putBool(KEY_SUBTITLE_BOLD, value)

    /** ARGB; the alpha byte carries the text opacity. */
    val subtitleTextColor: Int get() = int(KEY_SUBTITLE_TEXT_COLOR, Color.WHITE)

    fun setSubtitleTextColor(color: Int) = putInt(KEY_SUBTITLE_TEXT_COLOR, color)

    val subtitleBackgroundColor: Int get() = int(KEY_SUBTITLE_BG_COLOR, Color.TRANSPARENT)

    fun setSubtitleBackgroundColor(color: Int) = putInt(KEY_SUBTITLE_BG_COLOR, color)

    /** One of the [SUBTITLE_EDGE_OPTIONS] types; outline by default. */
    val subtitleEdgeType: Int get() = int(KEY_SUBTITLE_EDGE_TYPE, 1)

    fun setSubtitleEdgeType(type: Int) = putInt(KEY_SUBTITLE_EDGE_TYPE, type)

    val subtitleEdgeColor: Int get() = int(KEY_SUBTITLE_EDGE_COLOR, Color.BLACK)

    fun setSubtitleEdgeColor(color: Int) = putInt(KEY_SUBTITLE_EDGE_COLOR, color)

    /** Distance of the subtitles from the bottom edge, in dp. */
    val subtitleBottomOffset: Int get() = int(KEY_SUBTITLE_BOTTOM, 20)

    fun setSubtitleBottomOffset(dp: Int) = putInt(KEY_SUBTITLE_BOTTOM, dp)

    // ---- Home ------------------------------------------------------------------------------------

    private fun catalogKey(addonId: String, type: String?, catalogId: String) =
        if (type.isNullOrBlank()) "$addonId|$catalogId" else "$addonId|$type|$catalogId"

    /**
     * Whether a catalog shows on Home: the user's own choice for it when there is one, else the
     * addon's [addonShowOnHome]. A choice saved without a type still counts for typed lookups.
     */
    fun isCatalogOnHome(addonId: String, catalogId: String, addonShowOnHome: Boolean, type: String? = null): Boolean {
        val on = stringSet(KEY_HOME_CATALOGS_ON)
        val off = stringSet(KEY_HOME_CATALOGS_OFF)
        for (key in listOfNotNull(catalogKey(addonId, type, catalogId).takeIf { !type.isNullOrBlank() }, catalogKey(addonId, null, catalogId))) {
            if (key in on) return true
            if (key in off) return false
        }
        return addonShowOnHome
    }

    /**
     * Records whether a catalog shows on Home. [value] null drops the choice, so the catalog
     * follows the addon again; left out, it is [addonShowOnHome] itself.
     */
    fun setCatalogOnHome(
        addonId: String,
        catalogId: String,
        addonShowOnHome: Boolean,
        type: String? = null,
        value: Boolean? = addonShowOnHome,
    ) {
        setCatalogChoices(addonId, listOf(type to catalogId), value)
    }

    /** The same choice for every (type, id) catalog of one addon. */
    fun setAllCatalogsOnHomeTyped(addonId: String, catalogs: List<Pair<String, String>>, on: Boolean) {
        setCatalogChoices(addonId, catalogs, on)
    }

    private fun setCatalogChoices(addonId: String, catalogs: List<Pair<String?, String>>, value: Boolean?) {
        val on = stringSet(KEY_HOME_CATALOGS_ON).toMutableSet()
        val off = stringSet(KEY_HOME_CATALOGS_OFF).toMutableSet()
        for ((type, id) in catalogs) {
            val key = catalogKey(addonId, type, id)
            // An older untyped choice would shadow nothing, but is dropped so it cannot linger.
            on.remove(key); off.remove(key); on.remove(catalogKey(addonId, null, id)); off.remove(catalogKey(addonId, null, id))
            when (value) { true -> on.add(key); false -> off.add(key); null -> Unit }
        }
        prefs.edit().putStringSet(KEY_HOME_CATALOGS_ON, on).putStringSet(KEY_HOME_CATALOGS_OFF, off)
            .putInt(KEY_CATALOG_VISIBILITY_REVISION, catalogVisibilityRevision + 1).apply()
    }

    /** Bumped on every Home catalog choice, so rows can tell their visibility changed. */
    val catalogVisibilityRevision: Int get() = int(KEY_CATALOG_VISIBILITY_REVISION, 0)

    fun getHomeMetaProviderAddonId(): String? = string(KEY_HOME_META_PROVIDER)

    fun setHomeMetaProviderAddonId(addonId: String?) = putString(KEY_HOME_META_PROVIDER, addonId)

    fun setHomeMetaProviderId(addonId: String?) = setHomeMetaProviderAddonId(addonId)

    /** When the Home catalog rows were last fetched, epoch ms. */
    var homeCatalogsRefreshedAt: Long
        get() = long(KEY_HOME_REFRESHED_AT, 0L)
        @JvmName("putHomeCatalogsRefreshedAt") set(value) = putLong(KEY_HOME_REFRESHED_AT, value)

    fun setHomeCatalogsRefreshedAt(at: Long) { homeCatalogsRefreshedAt = at }

    /** The catalog the Catalog screen shows, as JSON, so it survives a process restart. */
    var pendingCatalogJson: String?
        get() = string(KEY_PENDING_CATALOG)
        set(value) = putString(KEY_PENDING_CATALOG, value)

    /**
     * Continue Watching entries the user removed: playback identity -> when, epoch ms. An entry
     * paused again later on a linked service comes back. Kept as "<ms>\t<identity>" strings, the
     * newest [MAX_CW_DISMISSALS] only.
     */
    val cwDismissedIdentities: Map<String, Long>
        get() = stringSet(KEY_CW_DISMISSED).mapNotNull { entry ->
            val tab = entry.indexOf('\t')
            if (tab <= 0) return@mapNotNull null
            val at = entry.substring(0, tab).toLongOrNull() ?: return@mapNotNull null
            entry.substring(tab + 1) to at
        }.toMap()

    private fun putDismissals(dismissals: Map<String, Long>) {
        val kept = dismissals.entries.sortedByDescending { it.value }.take(MAX_CW_DISMISSALS)
        putSet(KEY_CW_DISMISSED, kept.map { "${it.value}\t${it.key}" }.toSet())
    }

    fun dismissContinueWatching(identity: String) {
        if (identity.isNotBlank()) putDismissals(cwDismissedIdentities + (identity to System.currentTimeMillis()))
    }

    fun clearContinueWatchingDismissal(identity: String) {
        val current = cwDismissedIdentities
        if (identity in current) putDismissals(current - identity)
    }

    // ---- live TV -------------------------------------------------------------------------------

    /** M3U playlist URLs, in the order they were added. */
    var m3uPlaylists: List<String>
        get() = list(KEY_M3U_PLAYLISTS)
        set(value) = putList(KEY_M3U_PLAYLISTS, value.distinct())

    var liveFavorites: Set<String>
        @JvmName("liveFavoritesValue") get() = stringSet(KEY_LIVE_FAVORITES)
        @JvmName("putLiveFavoritesValue") set(value) = putSet(KEY_LIVE_FAVORITES, value)

    fun getLiveFavorites(): Set<String> = liveFavorites

    fun setLiveFavorites(value: Set<String>) { liveFavorites = value }

    /** Recently watched channels, newest first. */
    var liveRecent: List<String>
        @JvmName("liveRecentValue") get() = list(KEY_LIVE_RECENT)
        @JvmName("putLiveRecentValue") set(value) = putList(KEY_LIVE_RECENT, value)

    fun getLiveRecent(): List<String> = liveRecent

    fun setLiveRecent(value: List<String>) { liveRecent = value }

    // ---- integrations --------------------------------------------------------------------------

    var tmdbApiKey: String?
        get() = string(KEY_TMDB_API_KEY)
        set(value) = putString(KEY_TMDB_API_KEY, value?.trim())

    var tmdbEnrichArtwork: Boolean
        get() = bool(KEY_TMDB_ENRICH_ARTWORK, true)
        set(value) = putBool(KEY_TMDB_ENRICH_ARTWORK, value)

    var tmdbEnrichBasicInfo: Boolean
        get() = bool(KEY_TMDB_ENRICH_BASIC, true)
        set(value) = putBool(KEY_TMDB_ENRICH_BASIC, value)

    var tmdbEnrichDetails: Boolean
        get() = bool(KEY_TMDB_ENRICH_DETAILS, true)
        set(value) = putBool(KEY_TMDB_ENRICH_DETAILS, value)

    var tmdbEnrichCredits: Boolean
        get() = bool(KEY_TMDB_ENRICH_CREDITS, true)
        set(value) = putBool(KEY_TMDB_ENRICH_CREDITS, value)

    var tmdbEnrichProductions: Boolean
        get() = bool(KEY_TMDB_ENRICH_PRODUCTIONS, true)
        set(value) = putBool(KEY_TMDB_ENRICH_PRODUCTIONS, value)

    var tmdbEnrichNetworks: Boolean
        get() = bool(KEY_TMDB_ENRICH_NETWORKS, true)
        set(value) = putBool(KEY_TMDB_ENRICH_NETWORKS, value)

    var tmdbEnrichEpisodes: Boolean
        get() = bool(KEY_TMDB_ENRICH_EPISODES, true)
        set(value) = putBool(KEY_TMDB_ENRICH_EPISODES, value)

    /** TMDB enrichment runs only with a key and at least one part switched on. */
    val tmdbEnrichmentActive: Boolean
        get() = !tmdbApiKey.isNullOrBlank() && (tmdbEnrichArtwork || tmdbEnrichBasicInfo || tmdbEnrichDetails ||
            tmdbEnrichCredits || tmdbEnrichProductions || tmdbEnrichNetworks || tmdbEnrichEpisodes)

    var mdblistApiKey: String?
        get() = string(KEY_MDBLIST_API_KEY)
        set(value) = putString(KEY_MDBLIST_API_KEY, value?.trim())

    /** A KeyValidation verdict for the saved MDBList key. */
    var mdblistKeyStatus: String?
        get() = string(KEY_MDBLIST_KEY_STATUS)
        set(value) = putString(KEY_MDBLIST_KEY_STATUS, value)

    /** Every MDBList rating source seen so far. */
    var mdblistKnownSources: Set<String>
        get() = stringSet(KEY_MDBLIST_KNOWN_SOURCES)
        set(value) = putSet(KEY_MDBLIST_KNOWN_SOURCES, value)

    /** Rating sources hidden on Home cards; a source not listed is shown. */
    var mdblistDisabledSources: Set<String>
        get() = stringSet(KEY_MDBLIST_DISABLED_SOURCES)
        set(value) = putSet(KEY_MDBLIST_DISABLED_SOURCES, value)

    var torboxApiKey: String?
        get() = string(KEY_TORBOX_API_KEY)
        set(value) = putString(KEY_TORBOX_API_KEY, value?.trim())

    var torboxKeyStatus: String?
        get() = string(KEY_TORBOX_KEY_STATUS)
        set(value) = putString(KEY_TORBOX_KEY_STATUS, value)

    var realDebridApiKey: String?
        get() = string(KEY_REALDEBRID_API_KEY)
        set(value) = putString(KEY_REALDEBRID_API_KEY, value?.trim())

    var realDebridKeyStatus: String?
        get() = string(KEY_REALDEBRID_KEY_STATUS)
        set(value) = putString(KEY_REALDEBRID_KEY_STATUS, value)

    var premiumizeApiKey: String?
        get() = string(KEY_PREMIUMIZE_API_KEY)
        set(value) = putString(KEY_PREMIUMIZE_API_KEY, value?.trim())

    var premiumizeKeyStatus: String?
        get() = string(KEY_PREMIUMIZE_KEY_STATUS)
        set(value) = putString(KEY_PREMIUMIZE_KEY_STATUS, value)

    var allDebridApiKey: String?
        get() = string(KEY_ALLDEBRID_API_KEY)
        set(value) = putString(KEY_ALLDEBRID_API_KEY, value?.trim())

    var allDebridKeyStatus: String?
        get() = string(KEY_ALLDEBRID_KEY_STATUS)
        set(value) = putString(KEY_ALLDEBRID_KEY_STATUS, value)

    var debridLinkApiKey: String?
        get() = string(KEY_DEBRIDLINK_API_KEY)
        set(value) = putString(KEY_DEBRIDLINK_API_KEY, value?.trim())

    var debridLinkKeyStatus: String?
        get() = string(KEY_DEBRIDLINK_KEY_STATUS)
        set(value) = putString(KEY_DEBRIDLINK_KEY_STATUS, value)

    var offcloudApiKey: String?
        get() = string(KEY_OFFCLOUD_API_KEY)
        set(value) = putString(KEY_OFFCLOUD_API_KEY, value?.trim())

    var offcloudKeyStatus: String?
        get() = string(KEY_OFFCLOUD_KEY_STATUS)
        set(value) = putString(KEY_OFFCLOUD_KEY_STATUS, value)

    var traktAccessToken: String?
        get() = string(KEY_TRAKT_ACCESS_TOKEN)
        set(value) = putString(KEY_TRAKT_ACCESS_TOKEN, value)

    var traktRefreshToken: String?
        get() = string(KEY_TRAKT_REFRESH_TOKEN)
        set(value) = putString(KEY_TRAKT_REFRESH_TOKEN, value)

    /** When the Trakt access token stops being valid, epoch ms. */
    var traktTokenExpiry: Long
        get() = long(KEY_TRAKT_TOKEN_EXPIRY, 0L)
        set(value) = putLong(KEY_TRAKT_TOKEN_EXPIRY, value)

    var traktUsername: String?
        get() = string(KEY_TRAKT_USERNAME)
        set(value) = putString(KEY_TRAKT_USERNAME, value)

    var traktClientId: String?
        get() = string(KEY_TRAKT_CLIENT_ID)
        set(value) = putString(KEY_TRAKT_CLIENT_ID, value?.trim())

    var traktClientSecret: String?
        get() = string(KEY_TRAKT_CLIENT_SECRET)
        set(value) = putString(KEY_TRAKT_CLIENT_SECRET, value?.trim())

    var simklToken: String?
        get() = string(KEY_SIMKL_TOKEN)
        set(value) = putString(KEY_SIMKL_TOKEN, value)

    var simklRefreshToken: String?
        get() = string(KEY_SIMKL_REFRESH_TOKEN)
        set(value) = putString(KEY_SIMKL_REFRESH_TOKEN, value)

    /** When the Simkl token was issued, epoch ms; 0 when none is. */
    var simklTokenIssuedAt: Long
        get() = long(KEY_SIMKL_TOKEN_ISSUED_AT, 0L)
        set(value) = putLong(KEY_SIMKL_TOKEN_ISSUED_AT, value)

    var simklUsername: String?
        get() = string(KEY_SIMKL_USERNAME)
        set(value) = putString(KEY_SIMKL_USERNAME, value)

    var simklClientId: String?
        get() = string(KEY_SIMKL_CLIENT_ID)
        set(value) = putString(KEY_SIMKL_CLIENT_ID, value?.trim())

    var simklClientSecret: String?
        get() = string(KEY_SIMKL_CLIENT_SECRET)
        set(value) = putString(KEY_SIMKL_CLIENT_SECRET, value?.trim())

    /** When the library last synced completely with Trakt/Simkl, epoch ms. */
    var librarySyncLastAt: Long
        get() = long(KEY_LIBRARY_SYNC_LAST_AT, 0L)
        set(value) = putLong(KEY_LIBRARY_SYNC_LAST_AT, value)

    var librarySyncLastResult: String?
        get() = string(KEY_LIBRARY_SYNC_LAST_RESULT)
        set(value) = putString(KEY_LIBRARY_SYNC_LAST_RESULT, value)

    /** The library keys that were in sync everywhere after the last complete sync. */
    var librarySyncedKeys: Set<String>
        get() = stringSet(KEY_LIBRARY_SYNCED_KEYS)
        set(value) = putSet(KEY_LIBRARY_SYNCED_KEYS, value)

    // ---- backup ---------------------------------------------------------------------------------

    /**
     * Every stored setting by key, less the ones that only make sense on this device (profile
     * ids, installed-addon flags). The profile files are not included.
     */
    fun exportAllPrefs(): Map<String, Any?> = prefs.all.filterKeys { it !in DEVICE_KEYS }

    /**
     * Writes each entry into the settings: a null value removes the key, the other keys are left
     * as they are. Device-only keys and values of an unsupported type are skipped.
     */
    fun importAllPrefs(values: Map<String, Any?>) {
        if (values.isEmpty()) return
        val edit = prefs.edit()
        values.forEach { (key, value) ->
            if (key in DEVICE_KEYS) return@forEach
            if (value == null) edit.remove(key) else putAny(edit, key, value)
        }
        edit.commit()
    }

    /**
     * Brings restored values back into range and drops the state that only made sense on the
     * device the backup came from (a queued profile switch, the open catalog, the last fetch time).
     */
    fun normalizeAfterRestore() {
        val edit = prefs.edit()
        edit.remove(KEY_PENDING_SWITCH_PROFILE).remove(KEY_PENDING_CATALOG).remove(KEY_HOME_REFRESHED_AT)
        val order = qualityOrder.filter { it in QUALITY_ORDER_OPTIONS }.distinct()
        edit.putString(KEY_QUALITY_ORDER, (order + QUALITY_ORDER_OPTIONS.filter { it !in order }).joinToString("\n"))
        if (autoplayQuality !in AUTOPLAY_QUALITY_OPTIONS) edit.remove(KEY_AUTOPLAY_QUALITY)
        if (autoplayMaxSizeGb < 0) edit.remove(KEY_AUTOPLAY_MAX_GB)
        if (subtitleDefaultMode !in SUB_DEFAULT_ON_IN_MY_LANGUAGES..SUB_DEFAULT_OFF) edit.remove(KEY_SUBTITLE_DEFAULT_MODE)
        edit.putInt(KEY_SUBTITLE_FONT_SP, subtitleFontSizeSp.coerceIn(12, 40))
        edit.putInt(KEY_SUBTITLE_BOTTOM, subtitleBottomOffset.coerceIn(0, 200))
        if (diskCacheMb < 0) edit.remove(KEY_DISK_CACHE_MB)
        edit.putInt(KEY_CATALOG_VISIBILITY_REVISION, catalogVisibilityRevision + 1)
        edit.commit()
    }

    /** Saved API keys by provider, for a backup that includes them. */
    fun exportApiKeysForBackup(): Map<String, String> =
        API_KEY_PROVIDERS.mapNotNull { (provider, key) -> string(key)?.let { provider to it } }.toMap()

    /** Restores the API keys of known providers; blank values and unknown providers are ignored. */
    fun importApiKeysFromBackup(keys: Map<String, String>) {
        val edit = prefs.edit()
        keys.forEach { (provider, value) ->
            val key = API_KEY_PROVIDERS[provider] ?: return@forEach
            if (value.isNotBlank()) edit.putString(key, value.trim())
        }
        edit.commit()
    }

    private fun putAny(edit: SharedPreferences.Editor, key: String, value: Any) {
        when (value) {
            is Boolean -> edit.putBoolean(key, value)
            is Int -> edit.putInt(key, value)
            is Long -> edit.putLong(key, value)
            is Float -> edit.putFloat(key, value)
            is Double -> edit.putFloat(key, value.toFloat())
            is String -> edit.putString(key, value)
            is Set<*> -> edit.putStringSet(key, value.mapNotNull { it?.toString() }.toHashSet())
        }
    }

    companion object {
        private const val PREFS = "pulse_settings"
        private const val PROFILE_PREFS_PREFIX = "pulse_settings_profile_"
        private const val PROFILE_PHOTO_FILE = "profile_photo.jpg"
        private const val MAX_CW_DISMISSALS = 500

        private const val KEY_DEFAULT_PROFILE = "default_profile_id"
        private const val KEY_ACTIVE_PROFILE = "active_profile_id"
        private const val KEY_PENDING_SWITCH_PROFILE = "pending_switch_profile_id"
        private const val KEY_PROFILE_AVATAR = "profile_avatar"
        private const val KEY_PROFILE_NAME = "profile_name"
        private const val KEY_LEGACY_GOOGLE_ACCOUNT = "google_account_name"
        private const val KEY_GOOGLE_MIGRATION_PROMPT_SHOWN = "google_migration_prompt_shown"
        private const val KEY_ONBOARDING_DONE = "onboarding_done"
        private const val KEY_PREINSTALL_DONE = "preinstall_done"
        private const val KEY_APP_THEME = "app_theme"
        private const val KEY_ACCENT = "accent_name"
        private const val KEY_CW_ARTWORK_POSTER = "cw_artwork_poster"
        private const val KEY_SENTRY_ENABLED = "sentry_enabled"
        private const val KEY_AUTO_BACKUP = "auto_backup_enabled"
        private const val KEY_AUTO_BACKUP_PENDING = "auto_backup_pending"
        private const val KEY_AUTO_BACKUP_LAST_STATE = "auto_backup_last_state"
        private const val KEY_EPISODE_NOTIFICATIONS = "episode_notifications"
        private const val KEY_MOVIE_NOTIFICATIONS = "movie_notifications"
        private const val KEY_DOWNLOAD_NOTIFICATIONS = "download_finished_notifications"
        private const val KEY_AUTOPLAY = "autoplay"
        private const val KEY_AUTOPLAY_NEXT = "autoplay_next"
        private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
        private const val KEY_SHOW_SKIP = "show_skip_button"
        private const val KEY_FORCE_SEEK = "force_seek_any_stream"
        private const val KEY_PIP = "pip_enabled"
        private const val KEY_PREFERRED_PLAYER = "preferred_player"
        private const val KEY_AUDIO_LANGUAGE = "preferred_audio_language"
        private const val KEY_BUFFER_MIN = "buffer_min_ms"
        private const val KEY_BUFFER_MAX = "buffer_max_ms"
        private const val KEY_BUFFER_PLAYBACK = "buffer_for_playback_ms"
        private const val KEY_DISK_CACHE_MB = "disk_cache_mb"
        private const val KEY_UNSEEKABLE_HOSTS = "unseekable_hosts"
        private const val KEY_SHUFFLE_EPISODES = "shuffle_episodes"
        private const val KEY_NUVIO_NOT_WEB_READY = "nuvio_not_web_ready"
        private const val KEY_NUVIO_MAL_ID = "nuvio_mal_id"
        private const val KEY_QUALITY_ORDER = "quality_order"
        private const val KEY_STREAM_AUTOPLAY = "stream_autoplay"
        private const val KEY_AUTOPLAY_QUALITY = "autoplay_quality"
        private const val KEY_AUTOPLAY_MAX_GB = "autoplay_max_size_gb"
        private const val KEY_STREAM_ADDON_LOGOS = "stream_addon_logos"
        private const val KEY_STREAM_SIZE_BADGES = "stream_size_badges"
        private const val KEY_STREAM_BADGE_TOP = "stream_badge_top"
        private const val KEY_STREAM_CAPSULE_STYLE = "stream_capsule_style"
        private const val KEY_CAPSULE_RESOLUTION = "stream_capsule_resolution"
        private const val KEY_CAPSULE_HDR = "stream_capsule_hdr"
        private const val KEY_CAPSULE_AUDIO = "stream_capsule_audio"
        private const val KEY_CAPSULE_LANGUAGES = "stream_capsule_languages"
        private const val KEY_CAPSULE_SOURCE_CODEC = "stream_capsule_source_codec"
        private const val KEY_SUBTITLE_LANGUAGES = "subtitle_languages"
        private const val KEY_SUBTITLE_DEFAULT_MODE = "subtitle_default_mode"
        private const val KEY_SUBTITLE_ONLY_MINE = "subtitle_only_my_languages"
        private const val KEY_SUBTITLE_PREFER_SDH = "subtitle_prefer_sdh"
        private const val KEY_SUBTITLE_FORCED_AUTO = "subtitle_forced_auto_show"
        private const val KEY_SUBTITLE_SAVE_WITH_DOWNLOADS = "subtitle_save_with_downloads"
        private const val KEY_SUBTITLE_AUTO_FETCH = "subtitle_auto_fetch_online"
        private const val KEY_SUBTITLE_OFFSET = "subtitle_offset_ms"
        private const val KEY_SUBTITLE_DELAY_PREFIX = "subtitle_delay_ms:"
        private const val KEY_SUBTITLE_SYSTEM_CAPTIONS = "subtitle_use_system_captions"
        private const val KEY_SUBTITLE_FONT_SP = "subtitle_font_size_sp"
        private const val KEY_SUBTITLE_BOLD = "subtitle_bold"
        private const val KEY_SUBTITLE_TEXT_COLOR = "subtitle_text_color"
        private const val KEY_SUBTITLE_BG_COLOR = "subtitle_background_color"
        private const val KEY_SUBTITLE_EDGE_TYPE = "subtitle_edge_type"
        private const val KEY_SUBTITLE_EDGE_COLOR = "subtitle_edge_color"
        private const val KEY_SUBTITLE_BOTTOM = "subtitle_bottom_offset"
        private const val KEY_HOME_CATALOGS_ON = "home_catalogs_on"
        private const val KEY_HOME_CATALOGS_OFF = "home_catalogs_off"
        private const val KEY_CATALOG_VISIBILITY_REVISION = "catalog_visibility_revision"
        private const val KEY_HOME_META_PROVIDER = "home_meta_provider_addon_id"
        private const val KEY_HOME_REFRESHED_AT = "home_catalogs_refreshed_at"
        private const val KEY_PENDING_CATALOG = "pending_catalog_json"
        private const val KEY_CW_DISMISSED = "cw_dismissed_identities"
        private const val KEY_M3U_PLAYLISTS = "m3u_playlists"
        private const val KEY_LIVE_FAVORITES = "live_favorites"
        private const val KEY_LIVE_RECENT = "live_recent"
        private const val KEY_TMDB_API_KEY = "tmdb_api_key"
        private const val KEY_TMDB_ENRICH_ARTWORK = "tmdb_enrich_artwork"
        private const val KEY_TMDB_ENRICH_BASIC = "tmdb_enrich_basic_info"
        private const val KEY_TMDB_ENRICH_DETAILS = "tmdb_enrich_details"
        private const val KEY_TMDB_ENRICH_CREDITS = "tmdb_enrich_credits"
        private const val KEY_TMDB_ENRICH_PRODUCTIONS = "tmdb_enrich_productions"
        private const val KEY_TMDB_ENRICH_NETWORKS = "tmdb_enrich_networks"
        private const val KEY_TMDB_ENRICH_EPISODES = "tmdb_enrich_episodes"
        private const val KEY_MDBLIST_API_KEY = "mdblist_api_key"
        private const val KEY_MDBLIST_KEY_STATUS = "mdblist_key_status"
        private const val KEY_MDBLIST_KNOWN_SOURCES = "mdblist_known_sources"
        private const val KEY_MDBLIST_DISABLED_SOURCES = "mdblist_disabled_sources"
        private const val KEY_TORBOX_API_KEY = "torbox_api_key"
        private const val KEY_TORBOX_KEY_STATUS = "torbox_key_status"
        private const val KEY_REALDEBRID_API_KEY = "realdebrid_api_key"
        private const val KEY_REALDEBRID_KEY_STATUS = "realdebrid_key_status"
        private const val KEY_PREMIUMIZE_API_KEY = "premiumize_api_key"
        private const val KEY_PREMIUMIZE_KEY_STATUS = "premiumize_key_status"
        private const val KEY_ALLDEBRID_API_KEY = "alldebrid_api_key"
        private const val KEY_ALLDEBRID_KEY_STATUS = "alldebrid_key_status"
        private const val KEY_DEBRIDLINK_API_KEY = "debridlink_api_key"
        private const val KEY_DEBRIDLINK_KEY_STATUS = "debridlink_key_status"
        private const val KEY_OFFCLOUD_API_KEY = "offcloud_api_key"
        private const val KEY_OFFCLOUD_KEY_STATUS = "offcloud_key_status"
        private const val KEY_TRAKT_ACCESS_TOKEN = "trakt_access_token"
        private const val KEY_TRAKT_REFRESH_TOKEN = "trakt_refresh_token"
        private const val KEY_TRAKT_TOKEN_EXPIRY = "trakt_token_expiry"
        private const val KEY_TRAKT_USERNAME = "trakt_username"
        private const val KEY_TRAKT_CLIENT_ID = "trakt_client_id"
        private const val KEY_TRAKT_CLIENT_SECRET = "trakt_client_secret"
        private const val KEY_SIMKL_TOKEN = "simkl_token"
        private const val KEY_SIMKL_REFRESH_TOKEN = "simkl_refresh_token"
        private const val KEY_SIMKL_TOKEN_ISSUED_AT = "simkl_token_issued_at"
        private const val KEY_SIMKL_USERNAME = "simkl_username"
        private const val KEY_SIMKL_CLIENT_ID = "simkl_client_id"
        private const val KEY_SIMKL_CLIENT_SECRET = "simkl_client_secret"
        private const val KEY_LIBRARY_SYNC_LAST_AT = "library_sync_last_at"
        private const val KEY_LIBRARY_SYNC_LAST_RESULT = "library_sync_last_result"
        private const val KEY_LIBRARY_SYNCED_KEYS = "library_synced_keys"

        /** Provider name in a backup's "api_keys" section → the setting holding that key. */
        private val API_KEY_PROVIDERS: Map<String, String> = linkedMapOf(
            "tmdb" to KEY_TMDB_API_KEY,
            "mdblist" to KEY_MDBLIST_API_KEY,
            "torbox" to KEY_TORBOX_API_KEY,
            "realdebrid" to KEY_REALDEBRID_API_KEY,
            "premiumize" to KEY_PREMIUMIZE_API_KEY,
            "alldebrid" to KEY_ALLDEBRID_API_KEY,
            "debridlink" to KEY_DEBRIDLINK_API_KEY,
            "offcloud" to KEY_OFFCLOUD_API_KEY,
        )

        /** Settings tied to this device's profiles and database, never exported or imported. */
        private val DEVICE_KEYS: Set<String> = setOf(
            KEY_DEFAULT_PROFILE, KEY_ACTIVE_PROFILE, KEY_PENDING_SWITCH_PROFILE, KEY_PREINSTALL_DONE,
        )

        /** The settings each profile keeps for itself. */
        private val PROFILE_KEYS: Set<String> = setOf(
            KEY_AUDIO_LANGUAGE, KEY_QUALITY_ORDER, KEY_STREAM_AUTOPLAY, KEY_AUTOPLAY_QUALITY, KEY_AUTOPLAY_MAX_GB,
            KEY_SUBTITLE_LANGUAGES, KEY_SUBTITLE_DEFAULT_MODE, KEY_SUBTITLE_ONLY_MINE, KEY_SUBTITLE_PREFER_SDH,
            KEY_SUBTITLE_FORCED_AUTO, KEY_HOME_CATALOGS_ON, KEY_HOME_CATALOGS_OFF, KEY_HOME_META_PROVIDER,
            KEY_CW_DISMISSED, KEY_CW_ARTWORK_POSTER, KEY_LIVE_FAVORITES, KEY_LIVE_RECENT, KEY_SHUFFLE_EPISODES,
            KEY_LIBRARY_SYNCED_KEYS,
        )
    }
}
