/*
 * Sorts probes by resolution alone, so equal resolutions compare as ties.
 */
package com.zenmelix.app.data

/** Higher resolution first. */
class ResolutionDescendingComparator : Comparator<StreamProber.Probe> {
    override fun compare(a: StreamProber.Probe, b: StreamProber.Probe): Int {
        // Swapping the operands reverses the natural order: a=1080 and b=720 gives a negative
        // result, so a sorts first.
        return b.resolution.compareTo(a.resolution)
    }
}
