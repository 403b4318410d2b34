package com.zenmelix.app.data.download

import java.io.File
import java.io.RandomAccessFile

/** Sets the length of [file] to the [probe] total before the segment writes. */
internal fun preallocateFile(
    file: File,
    probe: DownloadManager.RangeProbe,
) {
    // Sizing the file up front lets each segment seek to its own offset.
    RandomAccessFile(file, "rw").use { it.setLength(probe.total) }
}
