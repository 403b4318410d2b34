/*
 * Turns addon stream entries into sorted, filtered and labelled cards for a Compose stream picker.
 * Two parsers read a stream's text: parseStreamInfo pulls quality, source, codec, audio and size
 * from title and name, and computeStreamFacts builds richer display facts from filename, title and
 * name. Both are reached through StreamParseCache instances, and most ordering, filtering and
 * display code here reads the cached info rather than parsing again. applyStreamPreferences,
 * orderByAutoplayRules and pickAutoplayStream rank streams by debrid rank, quality order, language
 * and size limit. rememberStreamBrowserState groups the ordered list into addon tabs and quality
 * options and keeps the chosen tab and quality in saveable state. AddonTabs, QualityPills and
 * StreamList render from that state, and its callbacks write back into it.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.debrid.DebridSupport
import com.zenmelix.app.data.isUnseekableStreamUrl
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.SurfaceCard
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.localPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing
import java.util.Locale

// Stream browsing helpers: regex patterns and lookup tables, the parsing of quality, source,
// codec, audio and size from a stream's text, and the quality filtering and sorting helpers.

private val QUALITY_RE = Regex("\\b(2160p|1440p|1080p|720p|480p|360p)\\b", RegexOption.IGNORE_CASE)
/**
 * Tried before QUALITY_RE in parseStreamInfo, so a title holding both "4K" and "2160p" reports
 * "4K"; the word boundaries reject "4K" inside a longer token such as "x4K".
 */
private val FOUR_K_RE = Regex("\\b(4K|UHD)\\b", RegexOption.IGNORE_CASE)
private val FHD_RE = Regex("\\bFHD\\b", RegexOption.IGNORE_CASE)
/**
 * Whole-word match only: "HDR" and "FHD" hold no standalone HD, but "HD-Rip" does, because a dash
 * counts as a word boundary.
 */
private val HD_RE = Regex("\\bHD\\b", RegexOption.IGNORE_CASE)
private val SD_RE = Regex("\\bSD\\b", RegexOption.IGNORE_CASE)
/**
 * Blu-Ray, Blu Ray and BluRay all match, as do WEB-DL, WEB DL and WEBDL; alternation picks the
 * first branch that fits at the earliest position in the text.
 */
private val SOURCE_RE = Regex("\\b(Blu[-\\s]?Ray|BDRip|BRRip|WEB[-\\s]?DL|WEBRip|HDRip|HDTC|HDCAM|HDTS|DVDRip|HDTV|\\bTS\\b|CAM)\\b", RegexOption.IGNORE_CASE)
private val CODEC_RE = Regex("\\b(x265|HEVC|x264|AVC|AV1|VP9)\\b", RegexOption.IGNORE_CASE)
/**
 * Longer audio names come before shorter ones, so "DTS-HD MA" is captured whole instead of
 * stopping at "DTS", and "Dolby Digital" is taken whole instead of as "Dolby".
 */
private val AUDIO_RE = Regex("\\b(Atmos|DTS[-\\s]?HD(?:\\s?MA)?|TrueHD|DTS|DD\\+?(?:\\s?[57]\\.1)?|Dolby(?:\\s?Digital)?|AAC(?:\\s?5\\.1)?)\\b", RegexOption.IGNORE_CASE)
/**
 * A decimal number, at most one space, then GB or MB, for example "1.4 GB" or "700MB"; other units
 * are not read.
 */
private val SIZE_RE = Regex("(\\d+(?:\\.\\d+)?\\s?(?:GB|MB))", RegexOption.IGNORE_CASE)
/**
 * Collapses any run of dashes and whitespace to one dash, so "Blu - Ray" becomes "Blu-Ray".
 */
private val WHITESPACE_DASH_RE = Regex("[-\\s]+")
private val WHITESPACE_RUN_RE = Regex("\\s+")

/**
 * Joins the non-null text fields with a control-character separator and appends the byte size, or
 * -1 when it is absent so a missing size differs from any non-negative byte count; equal inputs
 * give equal strings.
 */
internal fun streamParseSignature(s: StreamItem): String {
    val joined = listOfNotNull(s.title, s.name, s.filename, s.sourceName).joinToString("\u0001")
    return "$joined\u0001${s.videoSize ?: -1L}"
}

fun parseStreamInfo(stream: StreamItem): ParsedStreamInfo {
    // Only title and name feed this parse; filename and sourceName are ignored, and blank text
    // yields a ParsedStreamInfo with every field left at its default.
    val text = listOfNotNull(stream.title, stream.name).joinToString("\n")
    if (text.isBlank()) return ParsedStreamInfo()
    // Priority chain: a 4K or UHD token is uppercased ("4k" becomes "4K"), else a numeric
    // resolution is lowercased, else the FHD, HD and SD words map to 1080p, 720p and 480p; "Movie
    // FHD" gives "1080p".
    val quality = FOUR_K_RE.find(text)?.value?.uppercase()
        ?: QUALITY_RE.find(text)?.value?.lowercase()
        ?: when {
            FHD_RE.containsMatchIn(text) -> "1080p"
            HD_RE.containsMatchIn(text) -> "720p"
            SD_RE.containsMatchIn(text) -> "480p"
            else -> null
        }
    // Dash and space runs become one dash and the result is uppercased, then "BLU-RAY" is spelled
    // "BluRay": "Blu Ray" gives "BluRay", "web dl" gives "WEB-DL", "WEBRip" gives "WEBRIP".
    val source = SOURCE_RE.find(text)?.value?.replace(WHITESPACE_DASH_RE, "-")?.uppercase()
        ?.replace("BLU-RAY", "BluRay")
        ?.replace("WEB-DL", "WEB-DL")
    // Uppercased, so "x265" is stored as "X265"; computeStreamFacts lowercases X-prefixed codecs
    // again for display.
    val codec = CODEC_RE.find(text)?.value?.uppercase()
    // Audio is tidied per family: "DTS-HD MA" becomes "DTS-HDMA", "DD+ 5.1" becomes "DD+5.1",
    // "Dolby Digital" becomes "Dolby", and "aac 5.1" becomes "AAC 5.1".
    val audio = AUDIO_RE.find(text)?.value?.let { raw ->
        val cleaned = raw.replace(WHITESPACE_RUN_RE, " ").trim()
        when {
            cleaned.equals("Atmos", true) -> "Atmos"
            cleaned.startsWith("DTS", true) || cleaned.startsWith("DD", true) -> cleaned.uppercase().replace(" ", "")
            cleaned.startsWith("Dolby", true) -> "Dolby"
            else -> cleaned.uppercase()
        }
    }
    // Spaces are removed before splitting, so "12.5 gb" becomes "12.5GB" and then "12.5 GB";
    // dropLast(2) and takeLast(2) rely on both units being two letters long.
    val rawSize = SIZE_RE.find(text)?.value?.uppercase()?.replace(" ", "")
    val size = rawSize?.let { "${it.dropLast(2)} ${it.takeLast(2)}" }
    return ParsedStreamInfo(quality = quality, source = source, codec = codec, audio = audio, size = size)
}

/**
 * Callers in this file use this rather than parseStreamInfo, so one parse of a stream serves
 * sorting, filtering, tabs and card display.
 */
fun cachedStreamInfo(stream: StreamItem): ParsedStreamInfo =
    streamInfoParseCache.get(stream)

/**
 * Trims, lowercases and removes spaces before matching: "4 K", "UHD" and "2160P" give "4K", "FHD"
 * gives "1080p", while any other text, including "all", gives null.
 */
fun normalizeStreamQuality(quality: String?): String? {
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

/**
 * Distinct normalized labels, best first by STREAM_QUALITY_ORDER; streams holding 720p, UHD and
 * 720p give ["4K", "720p"], and streams with no readable quality add nothing.
 */
fun availableStreamQualities(streams: List<StreamItem>): List<String> =
    streams.mapNotNull { normalizeStreamQuality(cachedStreamInfo(it).quality) }
        .distinct()
        .sortedBy {
            STREAM_QUALITY_ORDER.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE
        }

/**
 * Filtering compares normalized labels on both sides, so choosing "UHD" keeps streams parsed as
 * "4K" or "2160p".
 */
fun filterStreamsByQuality(streams: List<StreamItem>, quality: String?): List<StreamItem> {
    // A null or unreadable selection, including the "all" choice, returns the input list itself,
    // unfiltered.
    val selected = normalizeStreamQuality(quality) ?: return streams
    return streams.filter { normalizeStreamQuality(cachedStreamInfo(it).quality) == selected }
}

/**
 * Lowercases and keeps only letters and digits: "Movie.2024 (1080p)" becomes "movie20241080p", so
 * dots, spaces and brackets don't stop two lines from comparing equal.
 */
private fun comparableStreamLabel(value: String): String =
    value.lowercase().filter { it.isLetterOrDigit() }

/**
 * Holds the same text as the "__all__" literals used for the All tab key below; tab matching
 * compares against those literals.
 */
const val STREAM_TAB_ALL = "__all__"

/**
 * Used with matches(), so the whole uppercased token must be V plus one or two digits, such as
 * "V2" or "V10".
 */
private val VERSION_TOKEN_RE = Regex("V\\d{1,2}")
/**
 * Splits on dots, underscores and whitespace but not dashes, so "WEB-DL" stays one token for
 * isStreamFactToken.
 */
private val TOKEN_SPLIT_RE = Regex("[._\\s]+")
/**
 * Reads number and unit back out of the "12.5 GB" style text that parseStreamInfo stores.
 */
private val SIZE_VALUE_RE = Regex("([\\d.]+)\\s*(GB|MB)", RegexOption.IGNORE_CASE)
/**
 * Cuts from the first space-led quality token to the end, so "Provider 1080p HDR" becomes
 * "Provider".
 */
private val TRAILING_QUALITY_RE = Regex("\\s+\\b(2160p|1440p|1080p|720p|480p|360p|4K|UHD)\\b.*$", RegexOption.IGNORE_CASE)

/**
 * Each stream's ParsedStreamInfo is requested through this cache by cachedStreamInfo.
 */
private val streamInfoParseCache = StreamParseCache(::parseStreamInfo)

/**
 * Facts here are always computed with size included; streamFacts uses this cache only when
 * showSize is true.
 */
private val streamFactsParseCache = StreamParseCache<StreamFacts> { computeStreamFacts(it, true) }

/**
 * Best first; a label's position in this list is its sort index in availableStreamQualities.
 */
private val STREAM_QUALITY_ORDER = listOf("4K", "1440p", "1080p", "720p", "480p", "360p")

/**
 * A whole token from 1900 to 2099; used to end the title in cleanStreamTitle.
 */
private val YEAR_TOKEN_RE = Regex("^(19|20)\\d{2}$")
/**
 * A whole SxxEyy token such as "S01E02"; matching ignores case and the result is uppercased.
 */
private val EPISODE_TOKEN_RE = Regex("^S\\d{1,2}E\\d{1,3}$", RegexOption.IGNORE_CASE)
/**
 * The first V-number, PROPER or REPACK anywhere in the raw text becomes the version tag.
 */
private val VERSION_TAG_RE = Regex("\\b(V\\d{1,2}|PROPER|REPACK)\\b", RegexOption.IGNORE_CASE)

/**
 * Compared against uppercased dash-separated parts of a token; any hit ends the title words in
 * cleanStreamTitle.
 */
private val STREAM_FACT_WORDS = setOf(
    "2160P", "1440P", "1080P", "720P", "480P", "360P", "4K", "UHD", "FHD", "HD", "SD",
    "HQ", "ORG", "CLEAN", "PROPER", "REPACK",
    "HDR", "HDR10", "DV", "DOVI",
    "REMUX", "FLAC", "OPUS", "EAC3", "AC3", "ATMOS", "TRUEHD", "DTS", "10BIT",
)

/**
 * Keys use the same spelling as STREAM_LANGUAGES, because computeStreamFacts looks up codes by the
 * names parseStreamLanguages returns.
 */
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

/**
 * No word boundaries here since "+" is not a word character; it must be tried before HDR10_RE,
 * which also matches the "HDR10" inside "HDR10+".
 */
private val HDR10_PLUS_RE = Regex("HDR10\\+|HDR10PLUS", RegexOption.IGNORE_CASE)
private val HDR10_RE = Regex("\\bHDR10\\b", RegexOption.IGNORE_CASE)
private val HDR_GENERIC_RE = Regex("\\bHDR\\b", RegexOption.IGNORE_CASE)
/**
 * Matches DV and DoVi as whole words, and "Dolby Vision" with an optional space, dot, underscore
 * or dash between the words.
 */
private val DOLBY_VISION_RE = Regex("\\bDV\\b|\\bDoVi\\b|Dolby[\\s._-]?Vision", RegexOption.IGNORE_CASE)

/**
 * Tried before DTS_RE, because \bDTS\b also matches the "DTS" in "DTS-HD".
 */
private val DTS_HD_RE = Regex("DTS[-\\s.]?HD", RegexOption.IGNORE_CASE)
private val TRUEHD_RE = Regex("TrueHD|True[.\\s]HD", RegexOption.IGNORE_CASE)
/**
 * Covers DDP, DD+, E-AC-3 and "Dolby Digital Plus"; tried before DD_RE, which would also match the
 * "DD" in "DD+".
 */
private val EAC3_RE = Regex("EAC3|E-AC-3|DDP|DD\\+|Dolby[\\s.]?Digital[\\s.]?Plus", RegexOption.IGNORE_CASE)
private val AC3_RE = Regex("\\bAC3\\b", RegexOption.IGNORE_CASE)
private val DTS_RE = Regex("\\bDTS\\b", RegexOption.IGNORE_CASE)
private val DD_RE = Regex("\\bDD\\b", RegexOption.IGNORE_CASE)
private val AAC_TOKEN_RE = Regex("\\bAAC\\b", RegexOption.IGNORE_CASE)
private val FLAC_RE = Regex("\\bFLAC\\b", RegexOption.IGNORE_CASE)
private val OPUS_RE = Regex("\\bOpus\\b", RegexOption.IGNORE_CASE)
private val ATMOS_RE = Regex("\\bAtmos\\b", RegexOption.IGNORE_CASE)
/**
 * A channel layout not preceded by a digit or dot and not followed by a digit or a size unit:
 * "DDP5.1" yields "5.1", while "15.1 GB" and "5.1 GB" yield nothing.
 */
private val CHANNELS_RE = Regex("(?:^|[^0-9.])(2\\.0|5\\.1|6\\.1|7\\.1)(?![0-9]|\\s?(GB|MB|TB))", RegexOption.IGNORE_CASE)
/**
 * Accepts "10bit", "10-bit" and "10 bit", in any case.
 */
private val BIT_DEPTH_RE = Regex("\\b10[-\\s]?bit\\b", RegexOption.IGNORE_CASE)

/**
 * REMUX or BDREMUX as a whole word; marks the stream as remux and counts toward the 4K UHD badge.
 */
private val REMUX_RE = Regex("\\bREMUX\\b|\\bBDREMUX\\b", RegexOption.IGNORE_CASE)

/**
 * Anchored at the end of the line, so a file name followed by other text on the same line does not
 * count as file-like through this test.
 */
private val STREAM_EXT_RE = Regex("\\.(mkv|mp4|avi|mov|webm|m4v|wmv|ts|m2ts)$", RegexOption.IGNORE_CASE)
/**
 * Strips one or more leading bracket groups with their trailing spaces: "[TGx] [1080p] Movie.mkv"
 * becomes "Movie.mkv".
 */
private val LEADING_BRACKETS_RE = Regex("^(\\[[^\\]]*\\]\\s*)+")
/**
 * Group 1 is the text inside the first level of square brackets; used to find a tracker tag.
 */
private val BRACKET_CONTENT_RE = Regex("\\[([^\\]]+)\\]")

/**
 * Order here does not decide output order, since parseStreamLanguages sorts by where each name
 * appears in the text.
 */
private val STREAM_LANGUAGES = listOf(
    "Hindi", "Telugu", "Tamil", "Malayalam", "Kannada", "Bengali", "Punjabi",
    "Marathi", "Gujarati", "Odia", "Assamese", "Urdu",
    "English", "Arabic", "Spanish", "French", "German", "Italian", "Portuguese",
    "Russian", "Ukrainian", "Polish", "Turkish", "Persian", "Korean", "Japanese",
    "Chinese", "Thai", "Vietnamese", "Indonesian", "Dutch", "Swedish",
)

/**
 * The lookarounds exclude only letters, so digits, dots and underscores separate words:
 * "Hindi.DD5.1" matches Hindi, while "Thailand" does not match Thai.
 */
private val STREAM_LANGUAGE_RES = STREAM_LANGUAGES.map { language ->
    language to Regex("(?<![A-Za-z])" + Regex.escape(language) + "(?![A-Za-z])", RegexOption.IGNORE_CASE)
}

/**
 * Keys are lowercase, with "farsi" as an extra spelling of Persian; names missing here fall back
 * to their first two letters in normalizeLanguageCode, so "dutch" gives "du".
 */
private val LANGUAGE_NAME_TO_ISO = mapOf(
    "hindi" to "hi", "english" to "en", "urdu" to "ur", "arabic" to "ar",
    "spanish" to "es", "french" to "fr", "german" to "de", "turkish" to "tr",
    "korean" to "ko", "japanese" to "ja", "tamil" to "ta", "telugu" to "te",
    "bengali" to "bn", "punjabi" to "pa", "malayalam" to "ml", "marathi" to "mr",
    "russian" to "ru", "italian" to "it", "portuguese" to "pt", "indonesian" to "id",
    "thai" to "th", "vietnamese" to "vi", "persian" to "fa", "farsi" to "fa",
)

/**
 * Two lines count as equal when their letters and digits match or they name the same quality:
 * "FHD" and "1080p" are equal, as are "1080P " and "1080p".
 */
private fun streamLinesEquivalent(a: String, b: String): Boolean {
    if (comparableStreamLabel(a) == comparableStreamLabel(b)) return true
    val qa = normalizeStreamQuality(a)
    val qb = normalizeStreamQuality(b)
    return qa != null && qa == qb
}

/** Merges title + filename without repeating the same file name on two lines. */
fun streamDisplayName(title: String?, name: String?, fallbackUrl: String = ""): String {
    // Whole strings are trimmed here; each line is trimmed again in addLines.
    val titleLines = title?.trim().orEmpty()
    val nameLines = name?.trim().orEmpty()
    if (titleLines.isBlank() && nameLines.isBlank()) {
        return fallbackUrl.substringAfter("://").substringBefore("/").take(48)
    }
    // Accepted lines in display order; each new line is compared with every line kept so far.
    val seen = mutableListOf<String>()
    fun addLines(source: String) {
        source.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val label = comparableStreamLabel(line)
            // Lines holding no letters or digits, such as a lone dash or emoji, are dropped.
            if (label.isEmpty()) return@forEach
            // A kept line is a duplicate when equivalent to the new line or when either label
            // contains the other.
            val duplicateIndexes = seen.indices.filter { index ->
                val existing = seen[index]
                streamLinesEquivalent(existing, line) ||
                    comparableStreamLabel(existing).let { existingLabel ->
                        existingLabel.isNotEmpty() &&
                            (existingLabel.contains(label) || label.contains(existingLabel))
                    }
            }
            // A line that duplicates nothing is appended.
            if (duplicateIndexes.isEmpty()) {
                seen.add(line)
            } else {
                // Only kept lines with strictly shorter labels are replaced, so a new line that is
                // shorter or equal to a duplicate is dropped. Kept "Movie 2024", new "Movie 2024
                // 1080p WEB": the kept line is removed and the new one takes its place.
                val shorterDuplicates = duplicateIndexes.filter {
                    comparableStreamLabel(seen[it]).length < label.length
                }
                if (shorterDuplicates.isNotEmpty()) {
                    // The longer line goes where the first of the replaced lines stood, so display
                    // order follows first appearance.
                    val insertAt = shorterDuplicates.minOrNull()!!
                    // Removing from the highest index down keeps the lower indexes valid during
                    // removal.
                    shorterDuplicates.asReversed().forEach(seen::removeAt)
                    // coerceAtMost keeps the insert position within the shrunken list.
                    seen.add(insertAt.coerceAtMost(seen.size), line)
                }
            }
        }
    }
    // Title lines are processed before name lines, so on labels of equal length the title's line
    // is kept.
    listOf(titleLines, nameLines).filter { it.isNotBlank() }.forEach(::addLines)
    // seen can be empty when every line lacked letters or digits; the URL host is used then.
    return seen.joinToString("\n").ifBlank {
        fallbackUrl.substringAfter("://").substringBefore("/").take(48)
    }
}

/**
 * Order of choice: a non-blank name, then the first non-blank title line, then the URL host up to
 * 48 characters.
 */
fun streamHeadline(stream: StreamItem): String {
    // A non-blank name is returned whole, including any further lines it holds.
    stream.name?.takeIf { it.isNotBlank() }?.let { return it }
    stream.title?.lineSequence()?.map { it.trim() }?.firstOrNull { it.isNotBlank() }?.let { return it }
    return stream.url.substringAfter("://").substringBefore("/").take(48)
}

fun streamDisplayModel(stream: StreamItem): StreamDisplayModel {
    val displayName = streamDisplayName(stream.title, stream.name, stream.url)
    val nameKey = comparableStreamLabel(displayName)
    // The addon label is dropped when the display name already contains it; a label with no
    // letters or digits reduces to an empty string, which every name contains, so it is dropped
    // too.
    val addon = (stream.sourceName?.takeIf { it.isNotBlank() } ?: stream.addonKey())
        .takeUnless { nameKey.contains(comparableStreamLabel(it)) }
    // Metadata comes from the cached parse rather than from the merged display name.
    val info = cachedStreamInfo(stream)
    // The resolution already written in the display name, normalized, so the same quality is not
    // repeated as metadata.
    val displayedResolution = normalizeStreamQuality(
        (FOUR_K_RE.find(displayName) ?: QUALITY_RE.find(displayName))?.value
    )
    // Order is quality, codec, audio, size, source; entries naming the displayed resolution or
    // already contained in the name are dropped. With name "Movie 1080p", a parsed "1080P" is
    // filtered out and "X265" stays.
    val metadata = listOfNotNull(
        info.quality?.uppercase(), info.codec?.uppercase(), info.audio, info.size, info.source,
    ).distinct().filterNot { parsed ->
        normalizeStreamQuality(parsed)?.let { it == displayedResolution } == true ||
            nameKey.contains(comparableStreamLabel(parsed))
    }
    return StreamDisplayModel(displayName, addon, metadata)
}

/**
 * Grouping key for addon tabs: sourceName, else name, else "Unknown" when both are null or blank.
 */
fun StreamItem.addonKey() = sourceName?.takeIf { it.isNotBlank() } ?: name?.takeIf { it.isNotBlank() } ?: "Unknown"

/**
 * Maps the stored capsule settings one to one into the config used by every capsule strip.
 */
fun SettingsStore.streamCapsuleConfig(): StreamCapsuleConfig = StreamCapsuleConfig(
    style = BadgeStyle.fromName(streamCapsuleStyle),
    showResolution = streamCapsuleGroupResolution,
    showHdr = streamCapsuleGroupHdr,
    showAudio = streamCapsuleGroupAudio,
    showLanguages = streamCapsuleGroupLanguages,
    showSourceCodec = streamCapsuleGroupSourceCodec,
    showSize = streamSizeBadges,
)

// Fixed per-group capsule tints.
fun StreamFactGroup.capsuleTint(): Color = when (this) {
    // The when has no else, so a new StreamFactGroup entry fails to compile until it gets a tint
    // here.
    StreamFactGroup.RESOLUTION -> Color(0xFF8B5CF6)
    StreamFactGroup.HDR -> Color(0xFFFFC400)
    StreamFactGroup.AUDIO -> Color(0xFF4ADE80)
    StreamFactGroup.LANGUAGES -> Color(0xFFFB7185)
    StreamFactGroup.SOURCE_CODEC -> Color(0xFF60A5FA)
    StreamFactGroup.SIZE -> Color(0xFFFB923C)
}

/** A title/filename token that marks the start of technical detail. */
private fun isStreamFactToken(token: String): Boolean {
    // Each dash-separated part is tested, so "HDR10-V2" is a fact through "V2" and "Movie-Hindi"
    // through the language name.
    token.split('-').forEach { part ->
        val u = part.uppercase()
        if (u in STREAM_FACT_WORDS || u.matches(VERSION_TOKEN_RE)) return true
        if (STREAM_LANGUAGES.any { it.equals(part, ignoreCase = true) }) return true
    }
    // The regexes run on the whole token, which catches source, codec and audio names such as
    // "WEB-DL", "x265" or "DTS-HD" that the parts alone would miss.
    return SOURCE_RE.containsMatchIn(token) || CODEC_RE.containsMatchIn(token) ||
        AUDIO_RE.containsMatchIn(token)
}

/** "The.Beekeeper.2024.1080p" → "The Beekeeper (2024)". Returns null when no title words remain
 *  or when no year, episode or fact token ends the title. */
private fun cleanStreamTitle(stem: String): String? {
    // Tokens split on dots, underscores and whitespace; empty pieces from runs like ".." are
    // removed.
    val tokens = stem.split(TOKEN_SPLIT_RE).filter { it.isNotBlank() }
    if (tokens.isEmpty()) return null
    val kept = mutableListOf<String>()
    var year: String? = null
    var episode: String? = null
    var hitFact = false
    var index = 0
    while (index < tokens.size) {
        val token = tokens[index]
        when {
            // A year ends the title; the token right after it becomes the episode when it has the
            // SxxEyy form: "Show.2020.S01E02" gives "Show (2020) S01E02".
            token.matches(YEAR_TOKEN_RE) -> {
                year = token
                episode = tokens.getOrNull(index + 1)
                    ?.takeIf { it.matches(EPISODE_TOKEN_RE) }
                    ?.uppercase()
                break
            }
            // An episode token without a year ends the title: "Show.Name.S01E02.720p" gives "Show
            // Name S01E02".
            token.matches(EPISODE_TOKEN_RE) -> {
                episode = token.uppercase()
                break
            }
            // A technical token ends the title with no year: "Movie.Name.1080p" gives "Movie
            // Name".
            isStreamFactToken(token) -> {
                hitFact = true
                break
            }
            else -> kept.add(token)
        }
        index++
    }
    // No title words ("2024.1080p") or no stopping token ("Some.Random.Name") gives null, so the
    // caller uses its softer fallback instead.
    if (kept.isEmpty() || (year == null && episode == null && !hitFact)) return null
    return buildString {
        append(kept.joinToString(" "))
        if (year != null) append(" (").append(year).append(")")
        if (episode != null) append(" ").append(episode)
    }
}

/** Languages named explicitly in the title/filename, in order of appearance. */
fun parseStreamLanguages(raw: String): List<String> = STREAM_LANGUAGE_RES
    .mapNotNull { (name, re) -> re.find(raw)?.let { name to it.range.first } }
    .sortedBy { it.second }
    .map { it.first }
    .distinct()

private fun streamSourceDisplay(raw: String): String {
    // Uppercases and joins dash or space runs before matching: "Blu Ray" becomes "BLU-RAY" and
    // then "BluRay", and "BDRIP" also gives "BluRay".
    val normalizedToken = WHITESPACE_DASH_RE.replace(raw.uppercase(), "-")
    return when {
        "BLU" in normalizedToken || normalizedToken == "BDRIP" -> "BluRay"
        // Any WEB-prefixed token containing DL gives "WEB-DL", covering "WEBDL" and "WEB-DL".
        normalizedToken.startsWith("WEB") && "DL" in normalizedToken -> "WEB-DL"
        normalizedToken == "WEBRIP" -> "WEBRip"
        normalizedToken == "BRRIP" -> "BRRip"
        normalizedToken == "HDRIP" -> "HDRip"
        normalizedToken == "DVDRIP" -> "DVDRip"
        else -> normalizedToken
    }
}

/**
 * Binary units with US locale so the decimal point is a dot: 1610612736 bytes gives "1.50 GB",
 * 524288000 bytes gives "500.0 MB".
 */
private fun formatStreamBytes(bytes: Long): String = if (bytes >= 1024L * 1024 * 1024) {
    String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
} else {
    String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
}

fun applyStreamPreferences(streams: List<StreamItem>, settings: SettingsStore): List<StreamItem> {
    // Entries are compared with canonicalStreamQuality labels such as "2160p" or "1080p", so only
    // those spellings match.
    val order = settings.qualityOrder
    // A non-blank TorBox key is what turns on the rank adjustment below.
    val hasDebrid = !settings.torboxApiKey.isNullOrBlank()
    // mapIndexed records each stream's input position as the last tie-breaker, so equal keys keep
    // their incoming order.
    return streams.mapIndexed { index, stream ->
        val qi = order.indexOf(canonicalStreamQuality(stream)).takeIf { it >= 0 } ?: Int.MAX_VALUE
        // Lower debrid ranks sort first, ahead of any quality preference.
        val debrid = DebridSupport.debridRank(stream)
        // When TorBox is configured, TorBox-branded rank-7 streams move up to rank 6
        val effectiveDebrid = if (hasDebrid && debrid == 7 && (
                stream.title?.contains("⚡") == true ||
                stream.name?.contains("⚡") == true ||
                stream.sourceName?.contains("TorBox", true) == true
            )) 6 else debrid
        // Sort key is debrid rank, then quality index, then input position: (6, 1, 5) comes before
        // (7, 0, 0).
        PreferenceSortKey(stream, effectiveDebrid, qi, index)
    }
        .sortedWith(compareBy<PreferenceSortKey> { it.debridRank }.thenBy { it.qualityIdx }.thenBy { it.index })
        .map { it.stream }
}

/**
 * Trims and lowercases, maps full names to codes, and otherwise keeps the first two letters:
 * "Hindi" gives "hi", "eng" gives "en", "fr-FR" gives "fr", "x" stays "x".
 */
private fun normalizeLanguageCode(raw: String?): String? {
    val value = raw?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
    return LANGUAGE_NAME_TO_ISO[value] ?: if (value.length >= 2) value.take(2) else value
}

/**
 * False when either side is blank or missing; only equal two-letter codes count as a match.
 */
fun streamMatchesPreferredLanguage(stream: StreamItem, settings: SettingsStore): Boolean {
    val preferred = normalizeLanguageCode(settings.preferredAudioLanguage) ?: return false
    val audio = normalizeLanguageCode(stream.audioLanguage) ?: return false
    return audio == preferred
}

fun preferLanguageWithinQuality(sorted: List<StreamItem>, settings: SettingsStore): List<StreamItem> {
    // Returns the input unchanged when no preference is set or no stream matches it.
    if (settings.preferredAudioLanguage.isNullOrBlank() ||
        sorted.none { streamMatchesPreferredLanguage(it, settings) }
    ) return sorted
    val out = ArrayList<StreamItem>(sorted.size)
    var i = 0
    // Tiers are runs of adjacent streams with the same canonical quality; a quality that reappears
    // later in the list forms a separate run.
    while (i < sorted.size) {
        val tier = canonicalStreamQuality(sorted[i])
        var j = i
        while (j < sorted.size && canonicalStreamQuality(sorted[j]) == tier) j++
        val sub = sorted.subList(i, j)
        // Matching streams move to the front of their run, and both halves keep their earlier
        // relative order.
        out.addAll(sub.filter { streamMatchesPreferredLanguage(it, settings) })
        out.addAll(sub.filterNot { streamMatchesPreferredLanguage(it, settings) })
        i = j
    }
    return out
}

// Orders playable streams for autoplay: by the adaptive quality cap or the preferred
// quality, then by language and debrid rank within each quality tier.
fun orderByAutoplayRules(streams: List<StreamItem>, settings: SettingsStore): List<StreamItem> {
    // Only the four canonical labels get ranks; "" and any other label get 0, the lowest.
    fun rank(quality: String): Int = when (quality) {
        "480p" -> 1
        "720p" -> 2
        "1080p" -> 3
        "2160p" -> 4
        else -> 0
    }

    // Infohash-only streams are never offered to autoplay
    val playable = streams.filterNot {
        // Streams still needing a torrent to be resolved are removed before ordering.
        it.url.startsWith("infohash:", ignoreCase = true) || it.url.startsWith("magnet:", ignoreCase = true)
    }
    // An empty result returns an empty list rather than falling back to unplayable streams.
    if (playable.isEmpty()) return emptyList()
    val order = settings.qualityOrder
    val pref = settings.autoplayQuality
    // A quality cap is sought only for the "Auto" choice; if adaptiveQualityCap gives null, the
    // second branch runs and, since "Auto" names no quality, only qualityOrder applies.
    val targetQuality = if (pref == "Auto") settings.adaptiveQualityCap() else null
    val sorted = if (targetQuality != null) {
        // Streams at or below the cap form the first group, highest first; streams above it
        // follow, closest to the cap first.
        val target = rank(targetQuality)
        playable.sortedWith(
            compareBy<StreamItem> { if (rank(canonicalStreamQuality(it)) <= target) 0 else 1 }
                .thenComparator { o1, o2 ->
                    val s1 = rank(canonicalStreamQuality(o1)).let { if (it <= target) it else -it }
                    val s2 = rank(canonicalStreamQuality(o2)).let { if (it <= target) it else -it }
                    s2.compareTo(s1)
                }
        )
    } else {
    playable.sortedWith(
        compareBy<StreamItem> {
            val q = canonicalStreamQuality(it)
            // A stream matching the preferred quality gets -1 and sorts before every order index;
            // others follow their qualityOrder position, with unlisted qualities last.
            if (pref != "Auto" && q == pref) -1 else order.indexOf(q).let { i -> if (i >= 0) i else Int.MAX_VALUE }
        }
    )
    }
    // Language runs first and debrid second; the debrid sort is stable, so within a tier debrid
    // rank decides and language only breaks ties between equal ranks.
    return preferDebridWithinQuality(preferLanguageWithinQuality(sorted, settings))
}

// Within each quality tier, order streams by debrid rank
fun preferDebridWithinQuality(streams: List<StreamItem>): List<StreamItem> {
    // Zero or one stream needs no reordering.
    if (streams.size < 2) return streams
    val out = ArrayList<StreamItem>(streams.size)
    var i = 0
    while (i < streams.size) {
        val tier = canonicalStreamQuality(streams[i])
        var j = i + 1
        while (j < streams.size && canonicalStreamQuality(streams[j]) == tier) j++
        val sub = streams.subList(i, j).sortedWith(compareBy { DebridSupport.debridRank(it) })
        out.addAll(sub)
        i = j
    }
    return out
}

// Pick the first ordered stream within the user's size cap (streams with unknown
// size count as within it), falling back to the first ordered stream.
fun pickAutoplayStream(streams: List<StreamItem>, settings: SettingsStore): StreamItem? {
    // Nothing to pick when every stream is infohash-only
    if (streams.all { it.url.startsWith("infohash:") }) return null
    // A limit of zero or less turns the size check off.
    val maxGb = settings.autoplayMaxSizeGb
    // All ordering rules, including removal of torrent-only streams, apply before the size check.
    val ordered = orderByAutoplayRules(streams, settings)
    // A stream passes when its size is unknown or at most the limit: with a 10 GB limit, "12.5 GB"
    // is skipped and "700 MB" (about 0.68 GB) is taken. If nothing passes, the first ordered
    // stream is returned.
    return ordered.firstOrNull { stream ->
        maxGb <= 0 || streamSizeGb(stream)?.let { it <= maxGb } != false
    } ?: ordered.firstOrNull()
}

/** Tab and quality state for a stream list, ready to render. */
@Composable
fun rememberStreamBrowserState(
    streams: List<StreamItem>,
    store: SettingsStore? = null,
    addonLogos: Map<String, String> = emptyMap(),
): StreamBrowserState {
    // Reordered only when the list or the stored quality order changes; without a store, the
    // incoming order is kept.
    val orderedStreams = remember(streams, store?.qualityOrder) {
        val current = store ?: return@remember streams
        applyStreamPreferences(streams, current)
    }
    // Saveable state outlives recomposition and recreation; a stored tab that no longer exists is
    // handled further down.
    var selectedTab by rememberSaveable { mutableStateOf("__all__") }
    var selectedQuality by rememberSaveable { mutableStateOf<String?>(null) }

    // LinkedHashMap keeps addons in first-appearance order, which the stable descending sort by
    // count keeps for ties.
    val tabs = remember(orderedStreams, addonLogos) {
        val groups = LinkedHashMap<String, MutableList<StreamItem>>()
        orderedStreams.forEach { stream -> groups.getOrPut(stream.addonKey()) { mutableListOf() }.add(stream) }
        // The All tab always comes first and counts every ordered stream.
        val allTab = StreamTab(key = "__all__", label = "All", count = orderedStreams.size)
        val addonTabs = groups.entries
            .sortedByDescending { it.value.size }
            .map { (key, list) -> StreamTab(key = key, label = key, count = list.size, logo = addonLogos[key]) }
        buildList { add(allTab); addAll(addonTabs) }
    }
    // Quality options come from the unordered list; the set of labels is the same as for the
    // ordered one.
    val qualityOptions = remember(streams) { availableStreamQualities(streams) }

    // A saved tab whose addon has gone falls back to All instead of showing an empty list.
    val activeTab = if (tabs.any { it.key == selectedTab }) selectedTab else "__all__"
    // A saved quality no longer offered is treated as no filter.
    val activeQuality = normalizeStreamQuality(selectedQuality)?.takeIf { it in qualityOptions }
    // The tab filter runs first, then the quality filter, on the preference-ordered list.
    val visible = remember(orderedStreams, activeTab, activeQuality) {
        val tabScoped = if (activeTab == "__all__") orderedStreams
            else orderedStreams.filter { it.addonKey() == activeTab }
        filterStreamsByQuality(tabScoped, activeQuality)
    }
    // Without a store, logos and size badges show, badges stay below the title, and capsules use
    // the default config.
    val showAddonLogos = store?.streamAddonLogos ?: true
    val sizeBadges = store?.streamSizeBadges ?: true
    val badgeTop = store?.streamBadgeTop ?: false
    val capsuleConfig = store?.streamCapsuleConfig() ?: StreamCapsuleConfig()

    // One state object is kept until any of its inputs changes; its callbacks write the saveable
    // selections, which triggers recomposition with the new filter.
    return remember(tabs, activeTab, visible, qualityOptions, activeQuality, showAddonLogos, sizeBadges, badgeTop, capsuleConfig) {
        StreamBrowserState(
            tabs = tabs,
            selectedTab = activeTab,
            filtered = visible,
            onSelectTab = { selectedTab = it },
            qualities = qualityOptions,
            selectedQuality = activeQuality,
            onSelectQuality = { selectedQuality = normalizeStreamQuality(it) },
            showAddonLogos = showAddonLogos,
            showSizeBadges = sizeBadges,
            sizeBadgeTop = badgeTop,
            capsuleConfig = capsuleConfig,
        )
    }
}

/** Liquid-glass pill: tappable (reloads sources) + spinner + count; shows "loading" state. */
@Composable
fun StreamCountCapsule(
    count: Int,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // The whole pill is the refresh control; taps call onRefresh whether or not a load is running,
    // and isLoading only changes the text, spinner and icon tint.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.07f))
            .border(1.dp, glassBorder, RoundedCornerShape(50))
            .clickable(onClick = { onRefresh() })
            .tvFocusRing(RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        if (isLoading) OrbitDots(Modifier.size(16.dp))
        // The count stays in the text during loading; only the suffix differs.
        Text(
            text = if (isLoading) "$count streams · loading" else "$count streams",
            style = MaterialTheme.typography.labelMedium,
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "Reload sources",
            tint = if (isLoading) textSecondary else palette.accent,
            modifier = Modifier.size(15.dp),
        )
    }
}

// Shows the tab's logo when one is set, otherwise the first letter of its name in a circle.
@Composable
fun TabLogoOrLetter(
    name: String,
    logoUrl: String?,
    size: Dp = 18.dp
) {
    // A blank logo URL counts as no logo and falls through to the letter badge.
    if (!logoUrl.isNullOrBlank()) {
        SafePosterImage(
            logoUrl,
            null,
            Modifier.size(size).clip(CircleShape),
            ContentScale.Crop
        )
    } else {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            // First character after trimming, uppercased without locale rules; an empty or blank
            // name shows "?".
            Text(
                text = name.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?",
                color = textPrimary,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Horizontal row of addon tabs; compact mode shows round logo-only tabs in a fixed priority order,
 * while full mode shows labelled tabs in the state's order.
 */
@Composable
fun AddonTabs(
    state: StreamBrowserState,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    allowScroll: Boolean = true,
) {
    // In full mode a single addon is not worth tabs: All plus one addon tab would show the same
    // streams.
    if (!compact && state.tabs.size <= 2) return
    val palette = localPalette.current
    val orderedTabs = if (compact) {
        state.tabs.sortedWith { left, right ->
            // The "all" tab comes first, then the preferred addons, then the rest.
            fun Rank(tab: StreamTab): Int = when {
                tab.key == "__all__" -> 0
                tab.label.equals("PlavioHD", ignoreCase = true) -> 1
                tab.label.equals("TMAddon", ignoreCase = true) -> 2
                tab.label.equals("StAddon", ignoreCase = true) -> 3
                else -> 4
            }
            Rank(left).compareTo(Rank(right))
        }
    } else {
        state.tabs
    }
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = if (compact) 8.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
        userScrollEnabled = allowScroll,
    ) {
        // Tab keys are unique: "__all__" plus one key per grouped addon.
        items(orderedTabs.size, key = { orderedTabs[it].key }) { index ->
            val tab = orderedTabs[index]
            val isSelected = tab.key == state.selectedTab
            val tabShape = if (compact) CircleShape else RoundedCornerShape(24.dp)
            // Selected tabs get an accent gradient whose direction differs between the All tab and
            // addon tabs; unselected tabs get a faint white gradient.
            val tabBrush = if (isSelected) {
                if (tab.key == "__all__") {
                    Brush.horizontalGradient(listOf(palette.accent, palette.accent2))
                } else {
                    Brush.horizontalGradient(listOf(palette.accent2, palette.accent))
                }
            } else {
                Brush.linearGradient(listOf(Color.White.copy(alpha = if (compact) 0.08f else 0.10f), Color.White.copy(alpha = if (compact) 0.05f else 0.07f)))
            }
            // The click writes the tab key into saveable state through onSelectTab; compact tabs
            // have a fixed 42 dp width.
            Row(
                modifier = Modifier
                    .clip(tabShape)
                    .background(tabBrush, tabShape)
                    .border(
                        width = if (compact) 1.dp else 1.5.dp,
                        brush = if (isSelected) {
                            Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.20f), Color.White.copy(alpha = 0.10f)))
                        } else {
                            Brush.horizontalGradient(listOf(Color.White.copy(alpha = if (compact) 0.16f else 0.12f), Color.White.copy(alpha = if (compact) 0.12f else 0.08f)))
                        },
                        shape = tabShape
                    )
                    .clickable { state.onSelectTab(tab.key) }
                    .then(if (compact) Modifier.width(42.dp) else Modifier)
                    .padding(horizontal = if (compact) 8.dp else 18.dp, vertical = if (compact) 8.dp else 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = if (compact) Arrangement.Center else Arrangement.spacedBy(10.dp)
            ) {
                TabLogoOrLetter(name = tab.label, logoUrl = tab.logo)
                if (!compact) {
                    Text(
                        text = tab.label,
                        color = if (isSelected) Color.White else Color.White.copy(alpha = 0.92f),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Horizontal row of quality filter pills with an All pill first; compact mode uses round pills and
 * shorter labels.
 */
@Composable
fun QualityPills(
    state: StreamBrowserState,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    allowScroll: Boolean = true,
) {
    // Nothing shows without qualities; full mode also hides a single option, since filtering to it
    // would change nothing.
    if (state.qualities.isEmpty()) return
    if (!compact && state.qualities.size <= 1) return

    val palette = localPalette.current

    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = if (compact) 8.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
        userScrollEnabled = allowScroll,
    ) {
        item(key = "quality_all") {
            // No filter reads as the All choice, so the All pill is highlighted when
            // selectedQuality is null.
            val isAll = (state.selectedQuality ?: ALL_QUALITIES) == ALL_QUALITIES
            val shape = if (compact) CircleShape else RoundedCornerShape(20.dp)
            Box(
                modifier = Modifier
                    .clip(shape)
                    .background(if (isAll) palette.accent else SurfaceCard, shape)
                    .clickable { state.onSelectQuality(ALL_QUALITIES) }
                    .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 6.dp else 8.dp)
            ) {
                Text(
                    text = if (compact) "All" else "All Qualities",
                    color = if (isAll) Color.White else Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // Keys are prefixed so they cannot collide with the All pill key; qualities are already
        // distinct.
        items(state.qualities.size, key = { "quality_${state.qualities[it]}" }) { index ->
            val quality = state.qualities[index]
            // Both sides are normalized labels, so a plain equality check finds the active pill.
            val isSelected = quality == state.selectedQuality
            val shape = if (compact) CircleShape else RoundedCornerShape(20.dp)

            Box(
                modifier = Modifier
                    .clip(shape)
                    .background(if (isSelected) palette.accent else SurfaceCard, shape)
                    .clickable { state.onSelectQuality(quality) }
                    .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 6.dp else 8.dp)
            ) {
                Text(
                    text = quality,
                    color = if (isSelected) Color.White else Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * The "All qualities" choice. It normalizes to no quality, so selecting it clears the filter, and
 * an unfiltered state (selectedQuality null) reads as it.
 */
private const val ALL_QUALITIES = "all"

/** Tapping the selected pill clears the quality filter; tapping another selects its quality. */
internal fun qualityPillSelect(state: StreamBrowserState, selected: Boolean, quality: String) {
    // A selected "1080p" pill passes "all", which normalizes to null and clears the filter; an
    // unselected pill passes its own label.
    state.onSelectQuality(if (selected) ALL_QUALITIES else quality)
}

/** Marks a quality pill as selected for accessibility services. */
internal fun SemanticsPropertyReceiver.qualityPillSemantics(selected: Boolean) {
    // Sets the standard selected semantics flag, so accessibility services announce the pill's
    // state.
    this.selected = selected
}

/**
 * One rounded fact chip; an optional tint adds a colored fill and border on top of the glass
 * background.
 */
@Composable
fun StreamFactCapsule(
    text: String,
    modifier: Modifier = Modifier,
    tint: Color? = null
) {
    val shape = RoundedCornerShape(50)
    Box(
        modifier = modifier
            .liquidGlass(shape, tint = 0.12f)
            .then(
                if (tint != null) {
                    // Fill at 0.13 and border at 0.55 alpha of the tint, drawn over the glass
                    // layer.
                    Modifier
                        .background(tint.copy(alpha = 0.13f), shape)
                        .border(1.dp, tint.copy(alpha = 0.55f), shape)
                } else Modifier
            )
            .padding(horizontal = 7.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        )
    }
}

/**
 * Public entry point for a stream's fact chips; downloadAction becomes the trailing item of the
 * strip.
 */
@Composable
fun StreamFactCapsules(
    facts: StreamFacts,
    config: StreamCapsuleConfig = StreamCapsuleConfig(),
    modifier: Modifier = Modifier,
    downloadAction: (@Composable () -> Unit)? = null
) {
    BadgeStrip(
        facts,
        config,
        modifier,
        downloadAction
    )
}

/**
 * The fact capsules of a stream in a wrapping row, in StreamFactGroup order, followed by
 * [trailing] (the download capsule) when given. Each capsule is tinted with its group's color,
 * except in the Minimalist style. Nothing is drawn when there is neither a capsule nor a trailing
 * item.
 */
@Composable
private fun BadgeStrip(
    facts: StreamFacts,
    config: StreamCapsuleConfig,
    modifier: Modifier,
    trailing: (@Composable () -> Unit)?,
) {
    // Capsules are rebuilt only when facts or config change.
    val capsules = remember(facts, config) { facts.groupedCapsules(config) }
    // A strip with no capsules and no trailing item takes no space.
    if (capsules.isEmpty() && trailing == null) return
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        capsules.forEach { (group, text) ->
            StreamFactCapsule(
                text = text,
                tint = if (config.style == BadgeStyle.MINIMALIST) null else group.capsuleTint(),
            )
        }
        // The trailing item comes after every capsule, so the download chip sits at the end of the
        // wrapped rows.
        trailing?.invoke()
    }
}

/**
 * The download capsule at the end of a card's fact row. Disabled (dimmed, not clickable) for
 * sources that cannot be downloaded directly, such as unresolved torrents.
 */
@Composable
private fun StreamDownloadCapsule(
    style: BadgeStyle,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Same shape and padding as StreamFactCapsule, so the download chip lines up with the fact
    // chips.
    val shape = RoundedCornerShape(50)
    // The Minimalist style uses the text color instead of the accent color.
    val tint = if (style == BadgeStyle.MINIMALIST) textPrimary else LocalPalette.current.accent
    // The alpha applies to the whole chip, dimming it when disabled, and clickable(enabled =
    // false) ignores taps.
    Row(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .liquidGlass(shape, tint = 0.12f)
            .border(1.dp, tint.copy(alpha = 0.55f), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Download, contentDescription = null, tint = tint, modifier = Modifier.size(11.dp))
        Spacer(Modifier.width(3.dp))
        Text(
            text = "Download",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
        )
    }
}

/**
 * Rounded pill naming the cache service of a debrid-resolved stream; the 999 dp radius gives fully
 * round ends.
 */
@Composable
private fun DebridCachedTag(service: String) {
    Text(
        text = service,
        style = MaterialTheme.typography.labelSmall,
        color = Color(0xFF4ADE80),
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.4.sp,
        modifier = Modifier
            .background(Color(0xFF4ADE80).copy(alpha = 0.14f), RoundedCornerShape(999.dp))
            .border(1.dp, Color(0xFF4ADE80).copy(alpha = 0.35f), RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/** Header band for debrid-cached streams, naming the cache service when only one is involved. */
@Composable
internal fun InstantPlayHeader(streams: List<StreamItem>) {
    // Labels are stripped of a trailing " Cached" and made distinct; streams without a label add
    // nothing. "Foo Cached" twice and "Bar Cached" give ["Foo", "Bar"] and the generic caption.
    val services = remember(streams) {
        streams.mapNotNull { DebridSupport.cachedLabel(it) }
            .map { it.removeSuffix(" Cached") }
            .distinct()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Same green constant as the cached tag.
        Icon(Icons.Filled.FlashOn, null, tint = Color(0xFF4ADE80), modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(7.dp))
        Text(
            "Instant play",
            style = MaterialTheme.typography.titleSmall,
            color = textPrimary,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer pushes the caption to the right edge of the row.
        Spacer(Modifier.weight(1f))
        Text(
            when {
                // A service is named only when exactly one is present; none or several give the
                // generic caption.
                services.size == 1 -> "Cached on ${services[0]} — plays right away"
                else -> "Cached streams — play right away"
            },
            style = MaterialTheme.typography.labelSmall,
            color = textSecondary
        )
    }
}

// Lays out one stream's title, facts, capsules and seeking notice; compact cards are
// handed to CompactStreamCard.
@Composable
fun StreamCard(
    stream: StreamItem,
    selected: Boolean = false,
    onClick: () -> Unit,
    onDownload: ((StreamItem) -> Unit)? = null,
    compact: Boolean = false,
    highlighted: Boolean = false,
    focused: Boolean = false,
    capsuleConfig: StreamCapsuleConfig = StreamCapsuleConfig(),
    showSizeBadge: Boolean = true,
    sizeBadgeTop: Boolean = false,
) {
    val palette = LocalPalette.current
    // Unresolved torrents can't be opened or downloaded directly
    val isTorrent = stream.url.startsWith("infohash:", ignoreCase = true) ||
        stream.url.startsWith("magnet:", ignoreCase = true)
    // Facts always include size and come from the cache; whether size shows is decided by topSize
    // and stripConfig.
    val facts = remember(stream) { streamFacts(stream, showSize = true) }
    val model = remember(stream) { streamDisplayModel(stream) }
    val headline = model.headline
    // Decides whether the cached tag appears under the title.
    val isDebridResolved = DebridSupport.isResolved(stream)
    val displayShape = RoundedCornerShape(20.dp)
    // The size capsule shows only with showSizeBadge; with sizeBadgeTop it sits above the title
    // instead of at the end of the fact capsules.
    val topSize = facts.size?.takeIf { showSizeBadge && sizeBadgeTop && capsuleConfig.showSize }
    // With showSizeBadge and sizeBadgeTop, size moves above the title and the strip drops it; with
    // showSizeBadge off, it shows nowhere.
    val stripConfig = if (showSizeBadge && !sizeBadgeTop) capsuleConfig else capsuleConfig.copy(showSize = false)
    // One download chip built for both title branches; null when no handler is given, so the strip
    // can be skipped.
    val sharedDownloadCapsule: (@Composable () -> Unit)? = onDownload?.let { handler ->
        {
            StreamDownloadCapsule(
                style = capsuleConfig.style,
                enabled = !isTorrent,
                onClick = { handler(stream) },
            )
        }
    }
    // Compact cards return before the full layout, so topSize never shows in compact mode.
    if (compact) {
        CompactStreamCard(stream, selected, model, onClick, onDownload, highlighted, focused, stripConfig)
        return
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Torrent cards don't react to taps; a selected card adds a 1.5 dp accent border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .liquidGlass(shape = displayShape)
                .then(
                    if (selected) Modifier.border(1.5.dp, palette.accent, displayShape)
                    else Modifier
                )
                .clickable(enabled = !isTorrent, onClick = onClick)
                .tvFocusRing(shape = displayShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The size chip above the title, tinted with the SIZE group color.
            if (topSize != null) {
                StreamFactCapsule(topSize, tint = StreamFactGroup.SIZE.capsuleTint())
                Spacer(Modifier.height(8.dp))
            }
            // With parsed facts, the card shows the cleaned title and fact chips; otherwise it
            // falls back to the headline from the display model.
            if (facts.hasFacts) {
                Text(
                    text = facts.displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (isDebridResolved) {
                    Spacer(Modifier.height(8.dp))
                    // A missing service label falls back to the generic "Debrid Cached".
                    DebridCachedTag(DebridSupport.cachedLabel(stream) ?: "Debrid Cached")
                }
                Spacer(Modifier.height(8.dp))
                StreamFactCapsules(
                    facts = facts,
                    config = stripConfig,
                    downloadAction = sharedDownloadCapsule,
                )
                // ── Provider (small dim gray) ──
                val provider = facts.providerLine
                // The provider line shows tracker and source names and is left out when facts
                // found neither.
                if (provider != null) {
                    Spacer(Modifier.height(7.dp))
                    Text(
                        text = provider,
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Text(
                    text = headline,
                    style = MaterialTheme.typography.bodyLarge,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Without facts the strip is drawn only to host the download chip.
                if (sharedDownloadCapsule != null) {
                    Spacer(Modifier.height(8.dp))
                    StreamFactCapsules(
                        facts = facts,
                        config = stripConfig,
                        downloadAction = sharedDownloadCapsule,
                    )
                }
            }
            // Torrents already can't be opened, so the seeking notice is shown only for playable
            // links whose host lacks seeking.
            if (!isTorrent && isUnseekableStreamUrl(stream.url)) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Seeking not supported by this host",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFFF59E0B),
                )
            }
        }
    }
}

/**
 * A compact source row: title, optional debrid tag, fact capsules with an optional download
 * capsule, provider line and status text. Unresolved torrent sources are not clickable.
 */
@Composable
private fun CompactStreamCard(
    stream: StreamItem,
    selected: Boolean,
    model: StreamDisplayModel,
    onClick: () -> Unit,
    onDownload: ((StreamItem) -> Unit)?,
    showBadges: Boolean = false,
    highlighted: Boolean = false,
    config: StreamCapsuleConfig = StreamCapsuleConfig(),
) {
    // Compact rows take size through the config passed in; no size chip is placed above the title
    // here.
    val palette = LocalPalette.current
    val rowShape = RoundedCornerShape(14.dp)
    val isUnresolvedTorrent = stream.url.startsWith("infohash:", true) ||
        stream.url.startsWith("magnet:", true)
    val isDebrid = DebridSupport.isResolved(stream)
    // Same cached facts path as the full card.
    val facts = remember(stream) { streamFacts(stream, true) }
    val download: (@Composable () -> Unit)? = onDownload?.let { callback ->
        @Composable {
            StreamDownloadCapsule(
                style = config.style,
                enabled = !isUnresolvedTorrent,
                onClick = { callback(stream) },
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Border, fill and the selected flag for accessibility cover the whole row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    1.dp,
                    if (selected) palette.accent else glassBorder,
                    rowShape,
                )
                .background(Color.White.copy(alpha = 0.025f), rowShape)
                .semantics { this.selected = selected }
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Click handling and the focus ring sit on the text column, not the whole row; torrent
            // rows are not clickable.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = !isUnresolvedTorrent, onClick = onClick)
                    .tvFocusRing(rowShape),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Same fact-or-headline choice as the full card.
                if (facts.hasFacts) {
                    Text(
                        text = facts.displayName,
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 19.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (isDebrid) {
                        Spacer(Modifier.height(6.dp))
                        DebridCachedTag(DebridSupport.cachedLabel(stream) ?: "Debrid Cached")
                    }
                    Spacer(Modifier.height(6.dp))
                    StreamFactCapsules(facts = facts, config = config, downloadAction = download)
                    facts.providerLine?.let { provider ->
                        Spacer(Modifier.height(5.dp))
                        Text(
                            text = provider,
                            color = textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                } else {
                    Text(
                        text = model.headline,
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 19.sp,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Without facts the strip is drawn only to host the download chip.
                    if (download != null) {
                        Spacer(Modifier.height(6.dp))
                        StreamFactCapsules(facts = facts, config = config, downloadAction = download)
                    }
                }

                // Explains why a torrent row doesn't respond to taps.
                if (isUnresolvedTorrent) {
                    Text(
                        text = "Torrent source · cached debrid link required",
                        color = textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                // The seeking notice and the torrent note never show together.
                if (!isUnresolvedTorrent && isUnseekableStreamUrl(stream.url)) {
                    Text(
                        text = "Seeking not supported by this host",
                        color = Color(0xFFF59E0B),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                // A selected row is marked "Playing" in accent color under its other lines.
                if (selected) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Playing",
                        color = palette.accent,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

// Builds a unique LazyColumn key per stream from url + infoHash; repeated
// combinations get a "#n" suffix so duplicates never share a key.
private fun streamListKeys(streams: List<StreamItem>): List<String> {
    // Counts how often each url-plus-infohash pair has been seen so far in this list.
    val occurrences = HashMap<String, Int>()
    return streams.map { stream ->
        val base = stream.url + "|" + (stream.infoHash ?: "")
        val idx = occurrences.getOrDefault(base, 0)
        occurrences[base] = idx + 1
        // The first occurrence keeps the plain base and later ones get "#1", "#2": two streams
        // with URL u and no infohash give "u|" and "u|#1". LazyColumn throws on duplicate item
        // keys.
        if (idx == 0) base else "$base#$idx"
    }
}

/**
 * Scrolling list of stream cards with an optional Instant play header; the streams are shown in
 * the order given.
 */
@Composable
fun StreamList(
    streams: List<StreamItem>,
    onPick: (StreamItem) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    selectedUrl: String? = null,
    onDownload: ((StreamItem) -> Unit)? = null,
    compact: Boolean = false,
    showSizeBadge: Boolean = false,
    sizeBadgeTop: Boolean = false,
    capsuleConfig: StreamCapsuleConfig = StreamCapsuleConfig()
) {
    // Keys are rebuilt only when the list changes, then looked up by index.
    val keys = remember(streams) { streamListKeys(streams) }
    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding
    ) {
        val firstStream = streams.firstOrNull()
        // The header depends on the first stream alone, so it appears only when the list starts
        // with a debrid-resolved stream.
        if (firstStream != null && DebridSupport.isResolved(firstStream)) {
            item(key = "instant_play_header") {
                InstantPlayHeader(streams = streams)
            }
        }
        // A card is marked selected when its URL equals selectedUrl, so all cards sharing that URL
        // are marked.
        itemsIndexed(streams, key = { index, _ -> keys[index] }) { _, stream ->
            StreamCard(
                stream = stream,
                selected = stream.url == selectedUrl,
                onClick = { onPick(stream) },
                onDownload = onDownload,
                compact = compact,
                showSizeBadge = showSizeBadge,
                sizeBadgeTop = sizeBadgeTop,
                capsuleConfig = capsuleConfig
            )
        }
    }
}

/**
 * Adds the same header and cards as StreamList to a caller's LazyColumn, so they can share one
 * scroll with other items.
 */
fun LazyListScope.streamListItems(
    streams: List<StreamItem>,
    onPick: (StreamItem) -> Unit,
    selectedUrl: String? = null,
    onDownload: ((StreamItem) -> Unit)? = null,
    compact: Boolean = false,
    showSizeBadge: Boolean = false,
    sizeBadgeTop: Boolean = false,
    capsuleConfig: StreamCapsuleConfig = StreamCapsuleConfig()
) {
    // Not composable, so keys are rebuilt each time this builder runs; the header key
    // "instant_play_header" must not repeat among the caller's items.
    val keys = streamListKeys(streams)
    // Header shown above the cards when the first stream is debrid-resolved.
    val firstStream = streams.firstOrNull()
    if (firstStream != null && DebridSupport.isResolved(firstStream)) {
        item(key = "instant_play_header") {
            InstantPlayHeader(streams = streams)
        }
    }
    itemsIndexed(streams, key = { index, _ -> keys[index] }) { _, stream ->
        StreamCard(
            stream = stream,
            selected = stream.url == selectedUrl,
            onClick = { onPick(stream) },
            onDownload = onDownload,
            compact = compact,
            showSizeBadge = showSizeBadge,
            sizeBadgeTop = sizeBadgeTop,
            capsuleConfig = capsuleConfig
        )
    }
}

/**
 * Display facts of one provider stream. With [showSize] the result includes the size and is
 * served from the parse cache; without it the size is omitted and the facts are computed fresh.
 */
fun streamFacts(stream: StreamItem, showSize: Boolean): StreamFacts =
    if (showSize) streamFactsParseCache.get(stream) else computeStreamFacts(stream, showSize)

/**
 * Parses once from the cached info plus regex checks over filename, title and name, and packs the
 * results into StreamFacts in constructor order.
 */
private fun computeStreamFacts(stream: StreamItem, showSize: Boolean): StreamFacts {
    val parsed = cachedStreamInfo(stream)
    // Filename comes first, then title, then name; every regex check below reads this joined text.
    val rawTitle = listOfNotNull(stream.filename, stream.title, stream.name).joinToString("\n")
    // Every non-empty trimmed line of the three fields, with leading bracket tags stripped: "[TGx]
    // Movie.2024.1080p.mkv" becomes "Movie.2024.1080p.mkv".
    val torrentioLines =
        listOfNotNull(stream.filename, stream.title, stream.name)
            .flatMap { s -> s.lineSequence().map { line -> line.trim() }.filter { line -> line.isNotEmpty() }.toList() }
            .map { s -> LEADING_BRACKETS_RE.replace(s, "").trim() }
    // The first line ending in a video extension is chosen; without one, the longest line with at
    // least three dots stands in for a file name.
    val fileish =
        torrentioLines.firstOrNull { line -> STREAM_EXT_RE.containsMatchIn(line) }
            ?: torrentioLines
                .filter { line -> line.count { c -> c == '.' } >= 3 }
                .maxByOrNull { line -> line.length }
    // Prefer a cleaned-up file name as the title; fall back to the stream's display name.
    val displayTitle =
        if (fileish != null) {
            // The extension is kept in its original form and lowercased: "Movie.2024.1080p.MKV"
            // gives ".mkv" and the stem "Movie.2024.1080p", which cleans to "Movie (2024)".
            val ext = STREAM_EXT_RE.find(fileish)?.value?.lowercase()
            val stem = if (ext != null) fileish.dropLast(ext.length) else fileish
            (cleanStreamTitle(stem)
                ?: run {
                    // When no title could be cut out, dots and underscores become spaces and the
                    // lowercased extension is put back: "some.file.name.mkv" gives "some file
                    // name.mkv".
                    val soft = stem.replace('.', ' ').replace('_', ' ')
                        .replace(WHITESPACE_RUN_RE, " ").trim()
                    if (ext != null && soft.isNotBlank()) soft + ext else soft
                })
                .let { soft -> soft.ifBlank { streamDisplayName(stream.title, stream.name, stream.url) } }
        } else {
            // Without a file-like line, the merged title and name lines are used.
            streamDisplayName(stream.title, stream.name, stream.url)
        }
    // Provider tag: the first short bracketed tracker name plus the source name, without duplicates.
    val providerTag =
        listOfNotNull(stream.filename, stream.title, stream.name)
            .joinToString("\n")
            .let { text ->
                text
                    .let { BRACKET_CONTENT_RE.findAll(text).map { m -> m.groupValues[1].trim() } }
                    .firstOrNull { bracket ->
                        bracket.isNotBlank() &&
                            bracket.length <= 24 &&
                            !SIZE_RE.containsMatchIn(bracket) &&
                            !bracket.contains("💾")
                    }
            }
            ?.let { bracket -> bracket }
            .let { tracker ->
                val source = stream.sourceName?.takeIf { it.isNotBlank() }
                // Without a sourceName, a short name of at most 40 characters with no dot is used
                // as the source, since such a name reads as a provider label rather than a file
                // name.
                if (source == null && stream.name != null &&
                    stream.name.isNotBlank() && stream.name.length <= 40 &&
                    !STREAM_EXT_RE.containsMatchIn(stream.name) && !stream.name.contains('.')
                ) {
                    // Quality words at the end are cut off: "Provider 1080p" gives "Provider".
                    stream.name.replace(TRAILING_QUALITY_RE, "").trim()
                } else {
                    source
                }.let { s -> s?.takeIf { it.isNotBlank() } }.let { sourceName ->
                    listOfNotNull(tracker, sourceName).distinctBy { it.lowercase() }.joinToString(" · ")
                }
            }.ifBlank { null }
    // "4K" and "UHD" become "2160p" and other labels are lowercased, so the resolution capsule
    // reads "2160p" rather than "4K".
    val quality =
        parsed.quality
            ?.let { q ->
                when {
                    q.equals("4K", true) || q.equals("UHD", true) -> "2160p"
                    else -> q.lowercase()
                }
            }
    // Source spelling normalized for display, such as "BLU-RAY" to "BluRay".
    val sourceBadgeText = parsed.source?.let(::streamSourceDisplay)
    // Checked on the full raw text, not only the cached title-and-name parse.
    val isRemux = REMUX_RE.containsMatchIn(rawTitle)
    // Disc-based sources or a remux, used for the 4K UHD badge.
    val discOrRemux =
        sourceBadgeText in setOf("BluRay", "BDRip", "BRRip") ||
            isRemux
    // 4K UHD badge: an explicit 4K/UHD token, or 2160p from a BluRay-type source or a remux.
    val uhdBadgeText =
        "4K UHD".takeIf {
            // An explicit 4K or UHD token earns the badge alone; a plain 2160p needs a BluRay-type
            // source or a remux.
            FOUR_K_RE.containsMatchIn(rawTitle) || (quality == "2160p" && discOrRemux)
        }
    val hdrTokens = mutableListOf<String>()
    val hdrLabels = mutableListOf<String>()
    // Only the strongest HDR form is kept, HDR10+ over HDR10 over plain HDR, since the weaker
    // patterns also match inside the stronger names.
    when {
        HDR10_PLUS_RE.containsMatchIn(rawTitle) ->
            hdrTokens += "HDR10+"
                .also { hdrLabels += "HDR10+" }
        HDR10_RE.containsMatchIn(rawTitle) ->
            hdrTokens += "HDR10"
                .also { hdrLabels += "HDR10" }
        HDR_GENERIC_RE.containsMatchIn(rawTitle) ->
            hdrTokens += "HDR"
                .also { hdrLabels += "HDR" }
    }
    // Dolby Vision is added on top of any HDR form: "HDR10+ DV" gives tokens ["HDR10+", "DV"] and
    // labels ["HDR10+", "Dolby Vision"].
    if (DOLBY_VISION_RE.containsMatchIn(rawTitle)) {
        hdrTokens += "DV"
        hdrLabels += "Dolby Vision"
    }
    // First match wins; lossless and extended codecs come before the base codecs whose names they
    // contain.
    val audioCodec =
        when {
            DTS_HD_RE.containsMatchIn(rawTitle) -> "DTS-HD"
            TRUEHD_RE.containsMatchIn(rawTitle) -> "TrueHD"
            EAC3_RE.containsMatchIn(rawTitle) -> "DDP"
            AC3_RE.containsMatchIn(rawTitle) -> "AC3"
            DTS_RE.containsMatchIn(rawTitle) -> "DTS"
            DD_RE.containsMatchIn(rawTitle) -> "DD"
            AAC_TOKEN_RE.containsMatchIn(rawTitle) -> "AAC"
            FLAC_RE.containsMatchIn(rawTitle) -> "FLAC"
            OPUS_RE.containsMatchIn(rawTitle) -> "Opus"
            else -> null
        }
    // Language names in order of first appearance in the raw text.
    val parsedLanguages = parseStreamLanguages(rawTitle)
    // Atmos is recorded as a flag alongside the codec, so "DDP 5.1 Atmos" yields both DDP and
    // Atmos.
    val atmos = ATMOS_RE.containsMatchIn(rawTitle)
    // Group 1 holds only the layout, without the character matched before it.
    val channels = CHANNELS_RE.find(rawTitle)?.groupValues?.getOrNull(1)
    // Map the parsed language names to their codes; unknown names are skipped.
    val languages = parsedLanguages
    val languageCodes =
        languages.mapNotNull { name ->
            STREAM_LANGUAGE_CODES[name]
        }
    // Encoder names starting with X are lowercased ("X265" gives "x265"); format names such as
    // HEVC or AV1 stay uppercase.
    val videoCodecDisplay =
        parsed.codec?.let { c ->
            when {
                c.startsWith("X", true) -> c.lowercase()
                else -> c.uppercase()
            }
        }
    val bitDepthText = if (BIT_DEPTH_RE.containsMatchIn(rawTitle)) "10bit" else null
    // Tags are uppercased, so "proper" shows as "PROPER".
    val versionTag = VERSION_TAG_RE.find(rawTitle)?.value?.uppercase()
    val sizeText =
        if (!showSize) {
            null
        } else {
            // The size written in the text wins; otherwise a positive byte count is formatted, and
            // zero or a missing size gives none.
            parsed.size
                ?: stream.videoSize?.takeIf { it > 0 }?.let(::formatStreamBytes)
        }
    // Arguments are positional, so their order must match the StreamFacts constructor.
    return StreamFacts(
        displayTitle,
        quality,
        uhdBadgeText,
        sourceBadgeText,
        isRemux,
        hdrTokens,
        hdrLabels,
        audioCodec,
        atmos,
        channels,
        languages,
        languageCodes,
        videoCodecDisplay,
        bitDepthText,
        versionTag,
        sizeText,
        providerTag
    )
}

/** Canonical quality label (2160p, 1080p, 720p or 480p) of a stream; "" when unknown. */
fun canonicalStreamQuality(stream: StreamItem): String {
    // Works on the cached parse; a stream without a readable quality gives "".
    val q = cachedStreamInfo(stream).quality ?: return ""
    return when {
        // Numeric forms and 4K/UHD collapse to the four tiers used in sorting; 1440p and 360p give
        // "" and are treated as unknown by the quality tier code.
        q.contains("2160") || q.equals("4K", true) || q.equals("UHD", true) -> "2160p"
        q.contains("1080") -> "1080p"
        q.contains("720") -> "720p"
        q.contains("480") -> "480p"
        else -> ""
    }
}

/** Parsed provider size in GB, or null when it can't be read. */
fun streamSizeGb(stream: StreamItem): Double? {
    // Reads the "12.5 GB" style text from the cached parse, not the byte count in videoSize.
    val size = cachedStreamInfo(stream).size ?: return null
    val m = SIZE_VALUE_RE.find(size) ?: return null
    val value = m.groupValues[1].toDoubleOrNull() ?: return null
    // MB values are divided by 1024: "700 MB" gives about 0.68.
    return if (m.groupValues[2].equals("GB", true)) value else value / 1024.0
}
