package com.zenmelix.app.data

/** Ties broken by lower time to first byte. */
class ThenByTtfbSecond(
    private val base: Comparator<StreamProber.Probe>
) : Comparator<StreamProber.Probe> {
    override fun compare(a: StreamProber.Probe, b: StreamProber.Probe): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        // Same as ThenByTtfbFirst: ascending, so 120 ms sorts before 300 ms.
        return a.ttfbMs.compareTo(b.ttfbMs)
    }
}
