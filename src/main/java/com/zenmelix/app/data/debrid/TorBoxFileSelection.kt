/*
 * Picks one file from a torrent's file list by source index, by path, or, with neither, as the
 * only video file; any ambiguity or mismatch yields null.
 */
package com.zenmelix.app.data.debrid

internal object TorBoxFileSelection {
    private val videoExtensions = setOf("mp4", "mkv", "avi", "webm", "mov", "m4v", "ts")

    fun select(
        files: List<TorBoxApi.TorrentFile>,
        fileIdx: Int?,
        filePath: String?,
    ): TorBoxApi.TorrentFile? {
        // With no hints, a result exists only when exactly one name has a video extension; zero or
        // two videos give null.
        if (fileIdx == null && filePath.isNullOrBlank()) {
            return files.filter { it.name.isVideo() }.singleOrNull()
        }

        val selectedByIndex = fileIdx?.let { idx ->
            files.filter { it.sourceIndex == idx }.singleOrNull()
        }
        val normalizedPath = filePath?.takeIf { it.isNotBlank() }?.normalizePath()

        // The index decides, and a given path must also match it, so "Show\E1.MKV" accepts index 3
        // only if that file normalizes to "show/e1.mkv".
        if (fileIdx != null) {
            val selected = selectedByIndex ?: return null
            return if (normalizedPath == null || selected.name.normalizePath() == normalizedPath) {
                selected
            } else {
                null
            }
        }

        val selectedByPath = normalizedPath?.let { path ->
            files.filter { it.name.normalizePath() == path }.singleOrNull()
        }
        if (!filePath.isNullOrBlank() && selectedByPath == null) return null
        return selectedByPath
    }

    /**
     * A name without a dot has an empty extension and never counts as video.
     */
    private fun String.isVideo(): Boolean =
        substringAfterLast('.', "").lowercase() in videoExtensions

    private fun String.normalizePath(): String =
        replace('\\', '/').trim('/').lowercase()
}
