package com.zenmelix.app.ui.screens

/**
 * Orders pairs by the position of their first component in [prefLangNames];
 * names that aren't listed sort last.
 */
private class LanguagePriorityComparator(
    private val prefLangNames: List<String>
) : Comparator<Pair<String, Int>> {
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int {
        // Unlisted names rank Int.MAX_VALUE and compare equal to each other; the Int part is never
        // compared.
        val ra = prefLangNames.indexOf(a.first).let { if (it < 0) Int.MAX_VALUE else it }
        val rb = prefLangNames.indexOf(b.first).let { if (it < 0) Int.MAX_VALUE else it }
        return compareValues(ra, rb)
    }
}
