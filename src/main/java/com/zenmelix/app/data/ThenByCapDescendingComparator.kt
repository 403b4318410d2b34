package com.zenmelix.app.data

/** Ties broken by resolution descending, with resolutions above the cap negated so they rank last. */
class ThenByCapDescendingComparator(
    private val base: Comparator<StreamProber.Probe>,
    private val capScore: Int
) : Comparator<StreamProber.Probe> {
    override fun compare(a: StreamProber.Probe, b: StreamProber.Probe): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        fun StreamProber.Probe.scoreDesc(): Int {
            // Negation ranks larger over-cap resolutions lower: with cap 1080, 2160 becomes -2160
            // and sorts after 1440 (-1440).
            if (resolution > capScore) return -resolution
            return resolution
        }
        return b.scoreDesc().compareTo(a.scoreDesc())
    }
}
