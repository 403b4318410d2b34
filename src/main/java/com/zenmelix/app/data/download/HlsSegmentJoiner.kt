/*
 * Concatenates the optional init segment and then each numbered segment file, in playlist index
 * order, into the joined file. Every part is streamed with copyTo.
 */
package com.zenmelix.app.data.download

import java.io.File
import java.io.FileOutputStream

/**
 * Joins already-finished HLS segment files into a single output file.
 */
internal class HlsSegmentJoiner(
    private val joined: File,
    private val media: DownloadManager.HlsMedia,
    private val workDir: File
) {
    fun join() {
        FileOutputStream(joined).use { output ->
            if (media.initUrl != null) {
                // The init segment is written first, ahead of all media segments.
                File(workDir, "seg-init").inputStream().use { input -> input.copyTo(output) }
            }
            media.segmentUrls.indices.forEach { index ->
                DownloadManager.downloadHlsSegmentFile(workDir, index).inputStream().use { input ->
                    input.copyTo(output)
                }
            }
        }
    }
}
