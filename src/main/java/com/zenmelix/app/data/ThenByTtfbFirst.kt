package com.zenmelix.app.data

/** Ties broken by lower time to first byte. */
class ThenByTtfbFirst(
    private val base: Comparator<StreamProber.Probe>
) : Comparator<StreamProber.Probe> {
    override fun compare(a: StreamProber.Probe, b: StreamProber.Probe): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        // Equal ttfbMs returns 0, leaving those probes tied for a stable sort.
        return a.ttfbMs.compareTo(b.ttfbMs)
    }
}
