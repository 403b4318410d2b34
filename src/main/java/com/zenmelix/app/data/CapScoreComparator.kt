package com.zenmelix.app.data

/** Probes at or under the cap sort before those above it. */
class CapScoreComparator(
    private val capScore: Int
) : Comparator<StreamProber.Probe> {
    override fun compare(a: StreamProber.Probe, b: StreamProber.Probe): Int {
        fun StreamProber.Probe.clusterScore(): Int {
            // Probes on the same side of the cap compare equal, so wrap this to break ties.
            return if (resolution <= capScore) 0 else 1
        }
        return a.clusterScore().compareTo(b.clusterScore())
    }
}
