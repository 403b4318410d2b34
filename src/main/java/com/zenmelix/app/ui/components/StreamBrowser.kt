package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamItem

// Stream browsing helpers: regex patterns and lookup tables, the parsing of quality, source,
// codec, audio and size from a stream's text, and the quality filtering and sorting helpers.

private val QUALITY_RE = Regex("\\b(2160p|1440p|1080p|720p|480p|360p)\\b", RegexOption.IGNORE_CASE)
private val FOUR_K_RE = Regex("\\b(4K|UHD)\\b", RegexOption.IGNORE_CASE)
private val FHD_RE = Regex("\\bFHD\\b", RegexOption.IGNORE_CASE)
private val HD_RE = Regex("\\bHD\\b", RegexOption.IGNORE_CASE)
private val SD_RE = Regex("\\bSD\\b", RegexOption.IGNORE_CASE)
private val SOURCE_RE = Regex("\\b(Blu[-\\s]?Ray|BDRip|BRRip|WEB[-\\s]?DL|WEBRip|HDRip|HDTC|HDCAM|HDTS|DVDRip|HDTV|\\bTS\\b|CAM)\\b", RegexOption.IGNORE_CASE)
private val CODEC_RE = Regex("\\b(x265|HEVC|x264|AVC|AV1|VP9)\\b", RegexOption.IGNORE_CASE)
private val AUDIO_RE = Regex("\\b(Atmos|DTS[-\\s]?HD(?:\\s?MA)?|TrueHD|DTS|DD\\+?(?:\\s?[57]\\.1)?|Dolby(?:\\s?Digital)?|AAC(?:\\s?5\\.1)?)\\b", RegexOption.IGNORE_CASE)
private val SIZE_RE = Regex("(\\d+(?:\\.\\d+)?\\s?(?:GB|MB))", RegexOption.IGNORE_CASE)
private val WHITESPACE_DASH_RE = Regex("[-\\s]+")
private val WHITESPACE_RUN_RE = Regex("\\s+")

internal fun streamParseSignature(s: StreamItem): String {
    val joined = listOfNotNull(s.title, s.name, s.filename, s.sourceName).joinToString("\u0001")
    return "$joined\u0001${s.videoSize ?: -1L}"
}

fun parseStreamInfo(stream: StreamItem): ParsedStreamInfo {
    val text = listOfNotNull(stream.title, stream.name).joinToString("\n")
    if (text.isBlank()) return ParsedStreamInfo()
    // 4K/UHD is checked before the numeric pattern, so "4K 2160p" yields "4K". Numeric matches are
    // lowercased, so "1080P" becomes "1080p".
    val quality = FOUR_K_RE.find(text)?.value?.uppercase()
        ?: QUALITY_RE.find(text)?.value?.lowercase()
        ?: when {
            // FHD is tested before HD, so text containing both words yields "1080p".
            FHD_RE.containsMatchIn(text) -> "1080p"
            HD_RE.containsMatchIn(text) -> "720p"
            SD_RE.containsMatchIn(text) -> "480p"
            else -> null
        }
    // Separator runs collapse to a single "-" before uppercasing, so "Blu Ray" becomes "BLU-RAY"
    // and then "BluRay".
    val source = SOURCE_RE.find(text)?.value?.replace(WHITESPACE_DASH_RE, "-")?.uppercase()
        ?.replace("BLU-RAY", "BluRay")
        ?.replace("WEB-DL", "WEB-DL")
    val codec = CODEC_RE.find(text)?.value?.uppercase()
    val audio = AUDIO_RE.find(text)?.value?.let { raw ->
        val cleaned = raw.replace(WHITESPACE_RUN_RE, " ").trim()
        when {
            cleaned.equals("Atmos", true) -> "Atmos"
            // DTS and DD values lose their spaces, so "DTS-HD MA" becomes "DTS-HDMA" and "dd 5.1"
            // becomes "DD5.1".
            cleaned.startsWith("DTS", true) || cleaned.startsWith("DD", true) -> cleaned.uppercase().replace(" ", "")
            cleaned.startsWith("Dolby", true) -> "Dolby"
            else -> cleaned.uppercase()
        }
    }
    val rawSize = SIZE_RE.find(text)?.value?.uppercase()?.replace(" ", "")
    // The unit is assumed to be the last two characters, so "1.4gb" becomes "1.4GB" and then "1.4
    // GB".
    val size = rawSize?.let { "${it.dropLast(2)} ${it.takeLast(2)}" }
    return ParsedStreamInfo(quality = quality, source = source, codec = codec, audio = audio, size = size)
}

fun cachedStreamInfo(stream: StreamItem): ParsedStreamInfo =
    streamInfoParseCache.get(stream)

fun normalizeStreamQuality(quality: String?): String? {
    // Aliases map to one label per tier, with 2160p reported as "4K". 1440p and 360p pass through,
    // and anything else gives null.
    val normalized = quality?.trim()?.lowercase()?.replace(" ", "") ?: return null
    return when (normalized) {
        "4k", "uhd", "2160p" -> "4K"
        "fhd", "1080p" -> "1080p"
        "hd", "720p" -> "720p"
        "sd", "480p" -> "480p"
        "360p", "1440p" -> normalized
        else -> null
    }
}

fun availableStreamQualities(streams: List<StreamItem>): List<String> =
    streams.mapNotNull { normalizeStreamQuality(cachedStreamInfo(it).quality) }
        .distinct()
        .sortedBy {
            // Qualities are sorted best first by STREAM_QUALITY_ORDER. A value not in that list
            // would sort last.
            STREAM_QUALITY_ORDER.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE
        }

fun filterStreamsByQuality(streams: List<StreamItem>, quality: String?): List<StreamItem> {
    // A null or unrecognised quality returns the list unfiltered.
    val selected = normalizeStreamQuality(quality) ?: return streams
    return streams.filter { normalizeStreamQuality(cachedStreamInfo(it).quality) == selected }
}

private fun comparableStreamLabel(value: String): String =
    value.lowercase().filter { it.isLetterOrDigit() }

const val STREAM_TAB_ALL = "__all__"

private val VERSION_TOKEN_RE = Regex("V\\d{1,2}")
private val TOKEN_SPLIT_RE = Regex("[._\\s]+")
private val SIZE_VALUE_RE = Regex("([\\d.]+)\\s*(GB|MB)", RegexOption.IGNORE_CASE)
private val TRAILING_QUALITY_RE = Regex("\\s+\\b(2160p|1440p|1080p|720p|480p|360p|4K|UHD)\\b.*$", RegexOption.IGNORE_CASE)

private val streamInfoParseCache = StreamParseCache(::parseStreamInfo)

private val streamFactsParseCache = StreamParseCache<StreamFacts> { computeStreamFacts(it, true) }

private val STREAM_QUALITY_ORDER = listOf("4K", "1440p", "1080p", "720p", "480p", "360p")

private val YEAR_TOKEN_RE = Regex("^(19|20)\\d{2}$")
private val EPISODE_TOKEN_RE = Regex("^S\\d{1,2}E\\d{1,3}$", RegexOption.IGNORE_CASE)
private val VERSION_TAG_RE = Regex("\\b(V\\d{1,2}|PROPER|REPACK)\\b", RegexOption.IGNORE_CASE)

private val STREAM_FACT_WORDS = setOf(
    "2160P", "1440P", "1080P", "720P", "480P", "360P", "4K", "UHD", "FHD", "HD", "SD",
    "HQ", "ORG", "CLEAN", "PROPER", "REPACK",
    "HDR", "HDR10", "DV", "DOVI",
    "REMUX", "FLAC", "OPUS", "EAC3", "AC3", "ATMOS", "TRUEHD", "DTS", "10BIT",
)

private val STREAM_LANGUAGE_CODES = mapOf(
    "Hindi" to "HI", "Telugu" to "TE", "Tamil" to "TA", "Malayalam" to "ML", "Kannada" to "KN",
    "Bengali" to "BN", "Punjabi" to "PA", "Marathi" to "MR", "Gujarati" to "GU", "Odia" to "OR",
    "Assamese" to "AS", "Urdu" to "UR", "English" to "EN", "Arabic" to "AR", "Spanish" to "ES",
    "French" to "FR", "German" to "DE", "Italian" to "IT", "Portuguese" to "PT", "Russian" to "RU",
    "Ukrainian" to "UK", "Polish" to "PL", "Turkish" to "TR", "Persian" to "FA",
    "Korean" to "KO", "Japanese" to "JA", "Chinese" to "ZH",
    "Thai" to "TH", "Vietnamese" to "VI", "Indonesian" to "ID",
    "Dutch" to "NL", "Swedish" to "SV",
)

private val HDR10_PLUS_RE = Regex("HDR10\\+|HDR10PLUS", RegexOption.IGNORE_CASE)
private val HDR10_RE = Regex("\\bHDR10\\b", RegexOption.IGNORE_CASE)
private val HDR_GENERIC_RE = Regex("\\bHDR\\b", RegexOption.IGNORE_CASE)
private val DOLBY_VISION_RE = Regex("\\bDV\\b|\\bDoVi\\b|Dolby[\\s._-]?Vision", RegexOption.IGNORE_CASE)

private val DTS_HD_RE = Regex("DTS[-\\s.]?HD", RegexOption.IGNORE_CASE)
private val TRUEHD_RE = Regex("TrueHD|True[.\\s]HD", RegexOption.IGNORE_CASE)
private val EAC3_RE = Regex("EAC3|E-AC-3|DDP|DD\\+|Dolby[\\s.]?Digital[\\s.]?Plus", RegexOption.IGNORE_CASE)
private val AC3_RE = Regex("\\bAC3\\b", RegexOption.IGNORE_CASE)
private val DTS_RE = Regex("\\bDTS\\b", RegexOption.IGNORE_CASE)
private val DD_RE = Regex("\\bDD\\b", RegexOption.IGNORE_CASE)
private val AAC_TOKEN_RE = Regex("\\bAAC\\b", RegexOption.IGNORE_CASE)
private val FLAC_RE = Regex("\\bFLAC\\b", RegexOption.IGNORE_CASE)
private val OPUS_RE = Regex("\\bOpus\\b", RegexOption.IGNORE_CASE)
private val ATMOS_RE = Regex("\\bAtmos\\b", RegexOption.IGNORE_CASE)
/**
 * The value must not follow a digit or dot and must not precede a digit or a size unit. This means
 * "15.1" and "5.1 GB" are not read as channel layouts.
 */
private val CHANNELS_RE = Regex("(?:^|[^0-9.])(2\\.0|5\\.1|6\\.1|7\\.1)(?![0-9]|\\s?(GB|MB|TB))", RegexOption.IGNORE_CASE)
private val BIT_DEPTH_RE = Regex("\\b10[-\\s]?bit\\b", RegexOption.IGNORE_CASE)

private val REMUX_RE = Regex("\\bREMUX\\b|\\bBDREMUX\\b", RegexOption.IGNORE_CASE)

private val STREAM_EXT_RE = Regex("\\.(mkv|mp4|avi|mov|webm|m4v|wmv|ts|m2ts)$", RegexOption.IGNORE_CASE)
/**
 * Strips every bracket group at the start, for example "[A][B] Title" becomes "Title".
 */
private val LEADING_BRACKETS_RE = Regex("^(\\[[^\\]]*\\]\\s*)+")
private val BRACKET_CONTENT_RE = Regex("\\[([^\\]]+)\\]")

private val STREAM_LANGUAGES = listOf(
    "Hindi", "Telugu", "Tamil", "Malayalam", "Kannada", "Bengali", "Punjabi",
    "Marathi", "Gujarati", "Odia", "Assamese", "Urdu",
    "English", "Arabic", "Spanish", "French", "German", "Italian", "Portuguese",
    "Russian", "Ukrainian", "Polish", "Turkish", "Persian", "Korean", "Japanese",
    "Chinese", "Thai", "Vietnamese", "Indonesian", "Dutch", "Swedish",
)

/**
 * Letter-only lookarounds are used instead of \b, so a name next to a digit, dot or underscore
 * still matches, as in "Hindi.English" or "Tamil2".
 */
private val STREAM_LANGUAGE_RES = STREAM_LANGUAGES.map { language ->
    language to Regex("(?<![A-Za-z])" + Regex.escape(language) + "(?![A-Za-z])", RegexOption.IGNORE_CASE)
}

private val LANGUAGE_NAME_TO_ISO = mapOf(
    "hindi" to "hi", "english" to "en", "urdu" to "ur", "arabic" to "ar",
    "spanish" to "es", "french" to "fr", "german" to "de", "turkish" to "tr",
    "korean" to "ko", "japanese" to "ja", "tamil" to "ta", "telugu" to "te",
    "bengali" to "bn", "punjabi" to "pa", "malayalam" to "ml", "marathi" to "mr",
    "russian" to "ru", "italian" to "it", "portuguese" to "pt", "indonesian" to "id",
    "thai" to "th", "vietnamese" to "vi", "persian" to "fa", "farsi" to "fa",
)
