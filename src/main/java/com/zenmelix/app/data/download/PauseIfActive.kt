/*
 * Pauses an item only if it exists and is DOWNLOADING or QUEUED; other states stay untouched.
 */
package com.zenmelix.app.data.download

internal suspend fun DownloadManager.pauseIfActive(id: String) {
        val item = dao.getById(id)
        if (item != null && item.status in listOf("DOWNLOADING", "QUEUED")) {
            dao.updateStatus(id, "PAUSED")
        }
    }
