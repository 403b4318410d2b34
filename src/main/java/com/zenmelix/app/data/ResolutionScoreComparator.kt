/*
 * Ranks streams by StreamProber.resolutionScore, which is recomputed on every comparison.
 */
package com.zenmelix.app.data

/** Higher resolution score first. */
class ResolutionScoreComparator : Comparator<StreamItem> {
    override fun compare(a: StreamItem, b: StreamItem): Int {
        // ra holds b's score, so a=1080 and b=720 gives a negative result and a sorts first.
        val ra = StreamProber.resolutionScore(b)
        val rb = StreamProber.resolutionScore(a)
        return ra.compareTo(rb)
    }
}
