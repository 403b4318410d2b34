/*
 * Pairs a SegmentType with start and end positions, both Long values.
 */
package com.zenmelix.app.data

data class SkipSegment(val type: SegmentType, val startMs: Long, val endMs: Long)
