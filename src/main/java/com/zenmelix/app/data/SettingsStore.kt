package com.zenmelix.app.data

import android.graphics.Color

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
