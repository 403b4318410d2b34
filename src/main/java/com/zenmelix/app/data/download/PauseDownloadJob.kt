package com.zenmelix.app.data.download

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun DownloadManager.pauseDownloadJob(id: String, activeJob: Job?) {
        // Wait for the active download job to finish before updating the DB status.
        activeJob?.join()
        // After the join, so the job's last progress write cannot reset the status to DOWNLOADING.
        withContext(Dispatchers.IO) { pauseIfActive(id) }
        updateProgressFlow(id)
    }
