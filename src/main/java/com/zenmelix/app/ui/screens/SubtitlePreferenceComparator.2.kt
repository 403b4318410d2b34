package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.data.subtitleLangMatches

/** Sort subtitles by preferred-language rank only; unmatched languages go last. */
internal class SubtitlePreferenceComparator(
    private val preferred: List<String>,
) : Comparator<Subtitle> {
    override fun compare(a: Subtitle, b: Subtitle): Int {
        val tierA = preferred.indexOfFirst { subtitleLangMatches(a.lang, it) }
            .takeIf { it >= 0 } ?: Int.MAX_VALUE
        val tierB = preferred.indexOfFirst { subtitleLangMatches(b.lang, it) }
            .takeIf { it >= 0 } ?: Int.MAX_VALUE
        // compareTo avoids overflow with Int.MAX_VALUE. Equal tiers give 0. With ["en","de"], en
        // ranks 0, de 1, fr last.
        return tierA.compareTo(tierB)
    }
}
