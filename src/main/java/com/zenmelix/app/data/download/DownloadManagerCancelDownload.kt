package com.zenmelix.app.data.download

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun DownloadManager.cancelDownload(active: Job?, id: String) {
 // Joining first keeps the running job from writing files or the row after they are removed.
 active?.join()
 // Wait for the running job first, then remove its files and row on IO.
 withContext(Dispatchers.IO) {
 val item = dao.getById(id)
 if (item != null) {
 runCatching { File(item.filePath).delete() }
 runCatching { metadataFile(item).delete() }
 deleteDownloadWorkdirs(item)
 runCatching { item.posterPath?.let { File(it).delete() } }
 deleteSavedSubtitles(id)
 dao.deleteById(id)
 }
 }
 // This is cleared even when no row exists, so the entry never lingers.
 _activeDownloads.value = _activeDownloads.value - id
}
