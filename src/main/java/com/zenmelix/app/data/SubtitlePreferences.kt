package com.zenmelix.app.data

import java.util.Locale

/** Naming of subtitle languages for the language pickers. */
object SubtitlePreferences {

    /** The picker name of a language code; see [languageDisplayName]. */
    fun displayName(code: String): String = languageDisplayName(code)
}

/**
 * An English name for a track's language tag: the [SUBTITLE_LANGUAGE_OPTIONS] name when the tag
 * matches one of them ("eng", "pt-BR" and "por" all give a name from the list), else the
 * platform's name ("gl" gives "Galician"), else the tag uppercased. Blank and "und" read
 * "Unknown".
 */
fun languageDisplayName(code: String): String {
    val tag = code.trim()
    if (tag.isEmpty() || tag.equals("und", ignoreCase = true)) return "Unknown"
    SUBTITLE_LANGUAGE_OPTIONS.firstOrNull { subtitleLangMatches(tag, it.first) }?.let { return it.second }
    val name = runCatching { Locale.forLanguageTag(tag.replace('_', '-')).getDisplayName(Locale.ENGLISH) }.getOrNull()
    return if (name.isNullOrBlank() || name.equals(tag, ignoreCase = true)) tag.uppercase() else name
}
