/*
 * Removes a download's media, metadata, work directories, poster and saved subtitles on the IO
 * dispatcher, then deletes its database row.
 */
package com.zenmelix.app.data.download

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DownloadManager.deleteDownload(id: String) {
 withContext(Dispatchers.IO) {
 // An unknown id returns without touching any file.
 val item = dao.getById(id) ?: return@withContext
 runCatching { File(item.filePath).delete() }
 runCatching { metadataFile(item).delete() }
 deleteDownloadWorkdirs(item)
 runCatching { item.posterPath?.let { File(it).delete() } }
 deleteSavedSubtitles(id)
 dao.deleteById(id)
 }
}
