/*
 * Copies the first track file to target, overwriting it; an empty list throws.
 */
package com.zenmelix.app.data.download

import java.io.File

internal fun DownloadManager.copyFirstTrack(trackFiles: List<File>, target: File): File =
    trackFiles[0].copyTo(target, overwrite = true)
