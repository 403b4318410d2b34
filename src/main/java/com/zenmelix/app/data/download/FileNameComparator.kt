/*
 * Orders files by name, using String's natural, case-sensitive ordering.
 */
package com.zenmelix.app.data.download

import java.io.File

class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
