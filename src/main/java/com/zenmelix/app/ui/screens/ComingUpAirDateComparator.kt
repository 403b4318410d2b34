/*
 * Orders ComingUpEntry items by ascending airDate, using Kotlin's compareValues for the
 * comparison.
 */
package com.zenmelix.app.ui.screens

import java.util.Comparator

class ComingUpAirDateComparator : Comparator<ComingUpEntry> {
    override fun compare(p1: ComingUpEntry, p2: ComingUpEntry): Int =
        compareValues(
            p1.airDate,
            p2.airDate
        )
}
