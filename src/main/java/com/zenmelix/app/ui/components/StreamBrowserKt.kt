package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamItem

private val FOUR_K_RE = Regex("\\b(4K|UHD)\\b", RegexOption.IGNORE_CASE)

private val SIZE_RE = Regex("(\\d+(?:\\.\\d+)?\\s?(?:GB|MB))", RegexOption.IGNORE_CASE)

private val WHITESPACE_RUN_RE = Regex("\\s+")

private val SIZE_VALUE_RE = Regex("([\\d.]+)\\s*(GB|MB)", RegexOption.IGNORE_CASE)

private val TRAILING_QUALITY_RE =
    Regex("\\s+\\b(2160p|1440p|1080p|720p|480p|360p|4K|UHD)\\b.*$", RegexOption.IGNORE_CASE)

/**
 * The cache always computes with showSize set to true, so it must be used only for sized lookups.
 * Unsized facts are built fresh and never stored here.
 */
private val streamFactsParseCache = StreamParseCache<StreamFacts> { s -> computeStreamFacts(s, true) }

/**
 * Display facts of one provider stream. With [showSize] the result includes the size and is
 * served from the parse cache; without it the size is omitted and the facts are computed fresh.
 */
fun streamFacts(stream: StreamItem, showSize: Boolean): StreamFacts =
    if (showSize) streamFactsParseCache.get(stream) else computeStreamFacts(stream, showSize)

private fun computeStreamFacts(stream: StreamItem, showSize: Boolean): StreamFacts {
    val parsed = cachedStreamInfo(stream)
    // Fields are joined with newlines so word-boundary tokens never span two fields.
    val rawTitle = listOfNotNull(stream.filename, stream.title, stream.name).joinToString("\n")
    // Every field is split into trimmed, non-empty lines, with leading [tag] groups removed before
    // extension matching.
    val torrentioLines =
        listOfNotNull(stream.filename, stream.title, stream.name)
            .flatMap { s -> s.lineSequence().map { line -> line.trim() }.filter { line -> line.isNotEmpty() }.toList() }
            .map { s -> LEADING_BRACKETS_RE.replace(s, "").trim() }
    // Prefer a line ending in a known extension. Otherwise take the longest dotted release-style
    // line, which needs at least three dots.
    val fileish =
        torrentioLines.firstOrNull { line -> STREAM_EXT_RE.containsMatchIn(line) }
            ?: torrentioLines
                .filter { line -> line.count { c -> c == '.' } >= 3 }
                .maxByOrNull { line -> line.length }
    // Prefer a cleaned-up file name as the title; fall back to the stream's display name.
    val displayTitle =
        if (fileish != null) {
            val ext = STREAM_EXT_RE.find(fileish)?.value?.lowercase()
            // The extension includes its dot, so "Movie.2020.mkv" gives the stem "Movie.2020".
            val stem = if (ext != null) fileish.dropLast(ext.length) else fileish
            (cleanStreamTitle(stem)
                ?: run {
                    val soft = stem.replace('.', ' ').replace('_', ' ')
                        .replace(WHITESPACE_RUN_RE, " ").trim()
                    // The extension is re-appended only when something readable remains. A blank
                    // result falls through to the display name.
                    if (ext != null && soft.isNotBlank()) soft + ext else soft
                })
                .let { soft -> soft.ifBlank { streamDisplayName(stream.title, stream.name, stream.url) } }
        } else {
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
                // The raw name stands in for a missing source only when it is short and not
                // file-like. Any trailing quality token and what follows it are cut, so "Provider
                // 1080p HDR" becomes "Provider".
                if (source == null && stream.name != null &&
                    stream.name.isNotBlank() && stream.name.length <= 40 &&
                    !STREAM_EXT_RE.containsMatchIn(stream.name) && !stream.name.contains('.')
                ) {
                    stream.name.replace(TRAILING_QUALITY_RE, "").trim()
                } else {
                    source
                }.let { s -> s?.takeIf { it.isNotBlank() } }.let { sourceName ->
                    listOfNotNull(tracker, sourceName).distinctBy { it.lowercase() }.joinToString(" · ")
                }
            }.ifBlank { null }
    val quality =
        parsed.quality
            ?.let { q ->
                when {
                    // 4K and UHD are folded into 2160p, so the UHD badge and other consumers
                    // compare a single value.
                    q.equals("4K", true) || q.equals("UHD", true) -> "2160p"
                    else -> q.lowercase()
                }
            }
    val sourceBadgeText = parsed.source?.let(::streamSourceDisplay)
    val isRemux = REMUX_RE.containsMatchIn(rawTitle)
    val discOrRemux =
        sourceBadgeText in setOf("BluRay", "BDRip", "BRRip") ||
            isRemux
    // 4K UHD badge: an explicit 4K/UHD token, or 2160p from a BluRay-type source or a remux.
    val uhdBadgeText =
        "4K UHD".takeIf {
            // For example, a title with "2160p BluRay" gets the badge even without an explicit 4K
            // or UHD token.
            FOUR_K_RE.containsMatchIn(rawTitle) || (quality == "2160p" && discOrRemux)
        }
    val hdrTokens = mutableListOf<String>()
    val hdrLabels = mutableListOf<String>()
    // HDR10+ must be tested first, because HDR10_RE also matches "HDR10+". The "+" is a non-word
    // character, so \b still holds after "HDR10". Only one HDR token is kept, and Dolby Vision is
    // added independently.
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
    if (DOLBY_VISION_RE.containsMatchIn(rawTitle)) {
        hdrTokens += "DV"
        hdrLabels += "Dolby Vision"
    }
    val audioCodec =
        when {
            // The order matters. DTS_RE matches inside "DTS-HD", and DD_RE matches inside "DD+",
            // so the more specific codecs must come before the generic ones.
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
    val parsedLanguages = parseStreamLanguages(rawTitle)
    val atmos = ATMOS_RE.containsMatchIn(rawTitle)
    val channels = CHANNELS_RE.find(rawTitle)?.groupValues?.getOrNull(1)
    // Map the parsed language names to their codes; unknown names are skipped.
    val languages = parsedLanguages
    val languageCodes =
        languages.mapNotNull { name ->
            STREAM_LANGUAGE_CODES[name]
        }
    val videoCodecDisplay =
        parsed.codec?.let { c ->
            when {
                // Encoder names starting with x stay lowercase, such as x265. Other codecs are
                // uppercased, so "hevc" becomes "HEVC".
                c.startsWith("X", true) -> c.lowercase()
                else -> c.uppercase()
            }
        }
    val bitDepthText = if (BIT_DEPTH_RE.containsMatchIn(rawTitle)) "10bit" else null
    val versionTag = VERSION_TAG_RE.find(rawTitle)?.value?.uppercase()
    val sizeText =
        if (!showSize) {
            null
        } else {
            // The size parsed from the text wins over the byte count. A zero or negative videoSize
            // is ignored.
            parsed.size
                ?: stream.videoSize?.takeIf { it > 0 }?.let(::formatStreamBytes)
        }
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
    val q = cachedStreamInfo(stream).quality ?: return ""
    return when {
        q.contains("2160") || q.equals("4K", true) || q.equals("UHD", true) -> "2160p"
        q.contains("1080") -> "1080p"
        q.contains("720") -> "720p"
        q.contains("480") -> "480p"
        else -> ""
    }
}

/** Parsed provider size in GB, or null when it can't be read. */
fun streamSizeGb(stream: StreamItem): Double? {
    val size = cachedStreamInfo(stream).size ?: return null
    val m = SIZE_VALUE_RE.find(size) ?: return null
    val value = m.groupValues[1].toDoubleOrNull() ?: return null
    // MB values are converted with 1024, so "700 MB" gives about 0.68 GB. Units other than GB or
    // MB return null.
    return if (m.groupValues[2].equals("GB", true)) value else value / 1024.0
}

// Quality / HDR / codec detection regexes.
private val VERSION_TAG_RE = Regex("\\b(V\\d{1,2}|PROPER|REPACK)\\b", RegexOption.IGNORE_CASE)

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
 * The digit or dot guard before the match stops "15.1" from yielding 5.1. The lookahead skips
 * sizes, so "7.1 GB" is not read as channels, while "DDP5.1" still gives 5.1.
 */
private val CHANNELS_RE = Regex("(?:^|[^0-9.])(2\\.0|5\\.1|6\\.1|7\\.1)(?![0-9]|\\s?(GB|MB|TB))", RegexOption.IGNORE_CASE)

private val BIT_DEPTH_RE = Regex("\\b10[-\\s]?bit\\b", RegexOption.IGNORE_CASE)

private val REMUX_RE = Regex("\\bREMUX\\b|\\bBDREMUX\\b", RegexOption.IGNORE_CASE)

// Filename detection/cleaning.
private val STREAM_EXT_RE = Regex("\\.(mkv|mp4|avi|mov|webm|m4v|wmv|ts|m2ts)$", RegexOption.IGNORE_CASE)

private val LEADING_BRACKETS_RE = Regex("^(\\[[^\\]]*\\]\\s*)+")

private val BRACKET_CONTENT_RE = Regex("\\[([^\\]]+)\\]")
