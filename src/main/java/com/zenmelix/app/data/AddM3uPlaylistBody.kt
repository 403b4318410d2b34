/*
 * Loads the channels from a pasted http(s) playlist URL, then saves the URL to settings unless a
 * saved entry has the same comparison key, and returns the channel count.
 */
package com.zenmelix.app.data

import kotlinx.coroutines.sync.withLock

suspend fun StreamRepository.addM3uPlaylistBody(url: String): Result<Int> {
    // Strip newlines from the pasted URL
    val clean = url.trim().filter { it != '\n' && it != '\r' }
    if (!clean.startsWith("http://") && !clean.startsWith("https://")) {
        return Result.failure(IllegalArgumentException("Paste a full http(s) playlist URL"))
    }
    // A failed fetch returns early, so a playlist that can't be loaded is never saved.
    val channels = getM3uChannels(clean).getOrElse { return Result.failure(it) }
    // Holding writeMutex through both the read and the write keeps other holders of the lock from
    // changing the list in between.
    writeMutex.withLock {
        val current = settings.m3uPlaylists
        if (current.none { M3uParser.comparisonKey(it) == M3uParser.comparisonKey(clean) }) {
            settings.m3uPlaylists = current + clean
        }
    }
    return Result.success(channels.size)
}
