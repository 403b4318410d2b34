package com.zenmelix.app.ui.screens.player

import com.zenmelix.app.data.ResolvedSubtitle
import java.util.Locale

/** Playback speeds offered by the speed menu, slowest first. */
internal val SPEEDS: List<Float> = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

/** "1x", "1.25x", "0.5x": the speed without trailing zeros. */
internal fun speedLabel(speed: Float): String {
    val text = String.format(Locale.US, "%.2f", speed).trimEnd('0').trimEnd('.')
    return "${text}x"
}

/**
 * A position or duration as a clock: "m:ss" under an hour, "h:mm:ss" from an hour on, e.g.
 * 95_000 gives "1:35" and 3_725_000 gives "1:02:05". Negative values count as zero.
 */
fun formatMs(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}

/**
 * English name of a language code or tag ("en", "pt-BR", "spa", "pt_br"), e.g. "English",
 * "Portuguese". Null for a null or blank code, and for a code the platform has no name for.
 */
fun displayLanguage(code: String?): String? {
    val tag = code?.trim()?.replace('_', '-')?.takeIf { it.isNotEmpty() } ?: return null
    val name = Locale.forLanguageTag(tag).getDisplayLanguage(Locale.ENGLISH)
    // An unknown code comes back as itself (or empty).
    if (name.isBlank() || name.equals(tag.substringBefore('-'), ignoreCase = true)) return null
    return name.replaceFirstChar { it.titlecase(Locale.ENGLISH) }
}

/**
 * One string naming a set of resolved subtitles (source URL, language and local file of each,
 * in order). Stored beside the player that has them attached, so the same set is not attached
 * twice and a changed set is.
 */
fun subtitleIdentity(subs: List<ResolvedSubtitle>): String =
    subs.joinToString("\n") { "${it.sub.url}|${it.sub.lang}|${it.file.path}" }

/**
 * Startup order of the player: when the request already has its streams (a stream list, a live
 * channel or a local file), the player is prepared first so buffering overlaps the saved-position
 * lookup; otherwise only the lookup runs and the caller prepares later, once it knows whether the
 * stream is replaced. Returns the saved position in ms (0 when there is none).
 */
suspend fun preparePlayerBeforeSavedPositionLookup(
    prepareExo: () -> Unit,
    getSavedPosition: suspend () -> Long,
    hasImmediateStreams: Boolean,
): Long {
    if (hasImmediateStreams) prepareExo()
    return getSavedPosition()
}
