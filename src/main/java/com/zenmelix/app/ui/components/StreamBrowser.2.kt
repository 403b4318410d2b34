package com.zenmelix.app.ui.components

import androidx.compose.ui.graphics.Color
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import java.util.Locale

private val QUALITY_RE = Regex("\\b(2160p|1440p|1080p|720p|480p|360p)\\b", RegexOption.IGNORE_CASE)

private val FOUR_K_RE = Regex("\\b(4K|UHD)\\b", RegexOption.IGNORE_CASE)

private val SOURCE_RE = Regex(
    "\\b(Blu[-\\s]?Ray|BDRip|BRRip|WEB[-\\s]?DL|WEBRip|HDRip|HDTC|HDCAM|HDTS|DVDRip|HDTV|\\bTS\\b|CAM)\\b",
    RegexOption.IGNORE_CASE,
)

private val CODEC_RE = Regex(
    "\\b(x265|HEVC|x264|AVC|AV1|VP9)\\b",
    RegexOption.IGNORE_CASE,
)

private val AUDIO_RE = Regex(
    "\\b(Atmos|DTS[-\\s]?HD(?:\\s?MA)?|TrueHD|DTS|DD\\+?(?:\\s?[57]\\.1)?|Dolby(?:\\s?Digital)?|AAC(?:\\s?5\\.1)?)\\b",
    RegexOption.IGNORE_CASE,
)

private val WHITESPACE_DASH_RE = Regex("[-\\s]+")

private val VERSION_TOKEN_RE = Regex("V\\d{1,2}")

private val TOKEN_SPLIT_RE = Regex("[._\\s]+")

private val YEAR_TOKEN_RE = Regex("^(19|20)\\d{2}$")

private val EPISODE_TOKEN_RE = Regex("^S\\d{1,2}E\\d{1,3}$", RegexOption.IGNORE_CASE)

private fun streamLinesEquivalent(a: String, b: String): Boolean {
    if (comparableStreamLabel(a) == comparableStreamLabel(b)) return true
    val qa = normalizeStreamQuality(a)
    val qb = normalizeStreamQuality(b)
    // Lines whose labels differ still count as equal if both normalize to the same quality. Two
    // lines with no quality are not matched this way.
    return qa != null && qa == qb
}

/** Merges title + filename without repeating the same file name on two lines. */
fun streamDisplayName(title: String?, name: String?, fallbackUrl: String = ""): String {
    val titleLines = title?.trim().orEmpty()
    val nameLines = name?.trim().orEmpty()
    if (titleLines.isBlank() && nameLines.isBlank()) {
        return fallbackUrl.substringAfter("://").substringBefore("/").take(48)
    }
    val seen = mutableListOf<String>()
    fun addLines(source: String) {
        source.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val label = comparableStreamLabel(line)
            if (label.isEmpty()) return@forEach
            // A line counts as a duplicate when it is equivalent to a kept line, or when either
            // comparable label contains the other.
            val duplicateIndexes = seen.indices.filter { index ->
                val existing = seen[index]
                streamLinesEquivalent(existing, line) ||
                    comparableStreamLabel(existing).let { existingLabel ->
                        existingLabel.isNotEmpty() &&
                            (existingLabel.contains(label) || label.contains(existingLabel))
                    }
            }
            if (duplicateIndexes.isEmpty()) {
                seen.add(line)
            } else {
                // A new line replaces only matches whose label is shorter than its own. If none is
                // shorter, the new line is dropped and the earlier one stays.
                val shorterDuplicates = duplicateIndexes.filter {
                    comparableStreamLabel(seen[it]).length < label.length
                }
                if (shorterDuplicates.isNotEmpty()) {
                    val insertAt = shorterDuplicates.minOrNull()!!
                    // Removing from the highest index down keeps the lower indexes valid. The
                    // longer line then takes the slot of the earliest shorter duplicate it
                    // replaces.
                    shorterDuplicates.asReversed().forEach(seen::removeAt)
                    seen.add(insertAt.coerceAtMost(seen.size), line)
                }
            }
        }
    }
    // Title lines are added before name lines, so an equally long title line wins over a name
    // line.
    listOf(titleLines, nameLines).filter { it.isNotBlank() }.forEach(::addLines)
    // Every line can be skipped for an empty label, so the URL host fallback is needed here too.
    return seen.joinToString("\n").ifBlank {
        fallbackUrl.substringAfter("://").substringBefore("/").take(48)
    }
}

fun streamHeadline(stream: StreamItem): String {
    stream.name?.takeIf { it.isNotBlank() }?.let { return it }
    stream.title?.lineSequence()?.map { it.trim() }?.firstOrNull { it.isNotBlank() }?.let { return it }
    return stream.url.substringAfter("://").substringBefore("/").take(48)
}

fun streamDisplayModel(stream: StreamItem): StreamDisplayModel {
    val displayName = streamDisplayName(stream.title, stream.name, stream.url)
    val nameKey = comparableStreamLabel(displayName)
    val addon = (stream.sourceName?.takeIf { it.isNotBlank() } ?: stream.addonKey())
        .takeUnless { nameKey.contains(comparableStreamLabel(it)) }
    val info = cachedStreamInfo(stream)
    // 4K/UHD takes precedence over a numeric resolution found in the same name.
    val displayedResolution = normalizeStreamQuality(
        (FOUR_K_RE.find(displayName) ?: QUALITY_RE.find(displayName))?.value
    )
    val metadata = listOfNotNull(
        info.quality?.uppercase(), info.codec?.uppercase(), info.audio, info.size, info.source,
    ).distinct().filterNot { parsed ->
        normalizeStreamQuality(parsed)?.let { it == displayedResolution } == true ||
            nameKey.contains(comparableStreamLabel(parsed))
    }
    return StreamDisplayModel(displayName, addon, metadata)
}

fun StreamItem.addonKey() = sourceName?.takeIf { it.isNotBlank() } ?: name?.takeIf { it.isNotBlank() } ?: "Unknown"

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
    StreamFactGroup.RESOLUTION -> Color(0xFF8B5CF6)
    StreamFactGroup.HDR -> Color(0xFFFFC400)
    StreamFactGroup.AUDIO -> Color(0xFF4ADE80)
    StreamFactGroup.LANGUAGES -> Color(0xFFFB7185)
    StreamFactGroup.SOURCE_CODEC -> Color(0xFF60A5FA)
    StreamFactGroup.SIZE -> Color(0xFFFB923C)
}

/** A title/filename token that marks the start of technical detail. */
private fun isStreamFactToken(token: String): Boolean {
    // Each dash-separated part is checked on its own, in upper case, so a lowercase "v2" matches
    // VERSION_TOKEN_RE.
    token.split('-').forEach { part ->
        val u = part.uppercase()
        if (u in STREAM_FACT_WORDS || u.matches(VERSION_TOKEN_RE)) return true
        if (STREAM_LANGUAGES.any { it.equals(part, ignoreCase = true) }) return true
    }
    return SOURCE_RE.containsMatchIn(token) || CODEC_RE.containsMatchIn(token) ||
        AUDIO_RE.containsMatchIn(token)
}

/** "The.Beekeeper.2024.1080p" → "The Beekeeper (2024)". Returns null when no title words remain
 *  or when no year, episode or fact token ends the title. */
private fun cleanStreamTitle(stem: String): String? {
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
            token.matches(YEAR_TOKEN_RE) -> {
                year = token
                // An episode token only counts right after the year. For example,
                // "Show.2019.S01E02.720p" gives "Show (2019) S01E02".
                episode = tokens.getOrNull(index + 1)
                    ?.takeIf { it.matches(EPISODE_TOKEN_RE) }
                    ?.uppercase()
                break
            }
            token.matches(EPISODE_TOKEN_RE) -> {
                episode = token.uppercase()
                break
            }
            isStreamFactToken(token) -> {
                hitFact = true
                break
            }
            else -> kept.add(token)
        }
        index++
    }
    // A title that runs to the end of the stem with no year, episode or fact token after it is
    // rejected, even when words were kept.
    if (kept.isEmpty() || (year == null && episode == null && !hitFact)) return null
    return buildString {
        append(kept.joinToString(" "))
        if (year != null) append(" (").append(year).append(")")
        if (episode != null) append(" ").append(episode)
    }
}

/**
 * Names are escaped and matched as whole words, ignoring case.
 */
private val STREAM_LANGUAGE_RES: List<Pair<String, Regex>> =
    STREAM_LANGUAGES.map { it to Regex("\\b${Regex.escape(it)}\\b", RegexOption.IGNORE_CASE) }

/** Languages named explicitly in the title/filename, in order of appearance. */
fun parseStreamLanguages(raw: String): List<String> = STREAM_LANGUAGE_RES
    .mapNotNull { (name, re) -> re.find(raw)?.let { name to it.range.first } }
    .sortedBy { it.second }
    .map { it.first }
    .distinct()

private fun streamSourceDisplay(raw: String): String {
    // Runs of spaces and dashes collapse to one dash, so "Blu Ray" becomes "BLU-RAY" and maps to
    // "BluRay". Unmapped tokens come back uppercased, as with "HDTV".
    val normalizedToken = WHITESPACE_DASH_RE.replace(raw.uppercase(), "-")
    return when {
        "BLU" in normalizedToken || normalizedToken == "BDRIP" -> "BluRay"
        normalizedToken.startsWith("WEB") && "DL" in normalizedToken -> "WEB-DL"
        normalizedToken == "WEBRIP" -> "WEBRip"
        normalizedToken == "BRRIP" -> "BRRip"
        normalizedToken == "HDRIP" -> "HDRip"
        normalizedToken == "DVDRIP" -> "DVDRip"
        else -> normalizedToken
    }
}

/**
 * Binary units are used, so 1610612736 bytes gives "1.50 GB" and 524288000 bytes gives "500.0 MB".
 * Locale.US keeps the dot as the decimal separator.
 */
private fun formatStreamBytes(bytes: Long): String = if (bytes >= 1024L * 1024 * 1024) {
    String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
} else {
    String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
}
