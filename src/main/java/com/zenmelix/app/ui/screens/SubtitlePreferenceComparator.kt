package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.data.subtitleLangMatches

// Orders subtitles by the position of their language in the preference list; unmatched ones go last.
internal class SubtitlePreferenceComparator(private val prefs: List<String>) : Comparator<Subtitle> {
    override fun compare(a: Subtitle, b: Subtitle): Int {
        val ia = prefs.indexOfFirst { subtitleLangMatches(a.lang, it) }.let { if (it < 0) Int.MAX_VALUE else it }
        val ib = prefs.indexOfFirst { subtitleLangMatches(b.lang, it) }.let { if (it < 0) Int.MAX_VALUE else it }
        // With prefs ["en", "de"], "de" gets index 1 and "fr" gets Int.MAX_VALUE. Two unmatched
        // subtitles compare equal.
        return ia.compareTo(ib)
    }
}
