package com.zenmelix.app.data.download

import java.io.File
import java.io.FileInputStream

// Concatenates the optional init segment and the numbered media segments into one file.
internal suspend fun DownloadManager.joinDashSegments(joined: File, plan: DownloadManager.DashSegPlan, workDir: File, prefix: String) {
    joined.outputStream().use { out ->
        plan.initUrl?.let { FileInputStream(File(workDir, "$prefix-init")).use { it.copyTo(out) } }
        // Segments are read in index order, so index 7 reads "$prefix-00007"; a missing file
        // throws and stops the join.
        for (i in plan.segmentUrls.indices) FileInputStream(File(workDir, "$prefix-%05d".format(i))).use { it.copyTo(out) }
    }
}
