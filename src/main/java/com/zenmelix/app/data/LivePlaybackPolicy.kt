/*
 * Decides whether a failed mobile live stream may fail over to another source, and which source
 * comes next. Sources are compared by a hash of URL plus headers. The caller keeps the set of
 * identities already tried and passes it to nextUntriedCandidate, while shouldRetry caps how many
 * failovers happen.
 */
package com.zenmelix.app.data

import java.security.MessageDigest

object LivePlaybackPolicy {
    const val MAX_MOBILE_LIVE_FAILOVERS = 8

    /**
     * Codes 2000 through 2999 inclusive, plus the four listed codes, are recoverable; any other
     * code ends failover.
     */
    fun isRecoverableSourceError(errorCode: Int): Boolean = errorCode in 2000..2999 ||
        errorCode in setOf(3001, 4001, 4003, 4002)

    /**
     * Only live, non-TV playback retries; with the cap of 8, attemptsSoFar 0 through 7 allow a
     * retry and 8 stops it.
     */
    fun shouldRetry(isLive: Boolean, isTv: Boolean, errorCode: Int, attemptsSoFar: Int): Boolean =
        isLive && !isTv && isRecoverableSourceError(errorCode) && attemptsSoFar < MAX_MOBILE_LIVE_FAILOVERS

    internal fun candidateIdentity(stream: StreamItem): String {
        return candidateIdentity(stream.url, stream.headers)
    }

    // Short hex id derived from the URL plus its headers, with header names lowercased and sorted.
    internal fun candidateIdentity(url: String, headers: Map<String, String>): String {
        // Lowercasing and sorting make header order and name case irrelevant, so {Referer:x, UA:y}
        // and {ua:y, referer:x} give the same identity.
        val canonicalHeaders = headers.entries
            .map { it.key.lowercase() to it.value }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString(separator = "\n") { (name, value) -> "$name:$value" }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$url\n$canonicalHeaders".toByteArray(Charsets.UTF_8))
        // Only the first 12 of the 32 digest bytes are kept, which gives 24 hex characters.
        // Masking with 0xff keeps negative bytes from printing as eight characters.
        return digest.take(12).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    internal fun isSameMobileLiveCandidate(
        currentUrl: String,
        currentHeaders: Map<String, String>,
        selectedUrl: String,
        selectedHeaders: Map<String, String>,
    ): Boolean = candidateIdentity(currentUrl, currentHeaders) == candidateIdentity(selectedUrl, selectedHeaders)

    internal fun nextUntriedCandidate(
        streams: List<StreamItem>,
        current: StreamItem,
        attemptedIdentities: Set<String>,
    ): StreamItem? {
        val currentIdentity = candidateIdentity(current)
        // If current is not in the list, the index is -1 and the whole list is searched.
        val currentIndex = streams.indexOfFirst { candidateIdentity(it) == currentIdentity }
        // Only entries after the current one are considered, so earlier entries are never offered
        // again from this position.
        val tail = if (currentIndex >= 0) streams.drop(currentIndex + 1) else streams
        // Returns null when no later, parseable, untried candidate remains.
        return tail.firstOrNull {
            isPlayableLiveStreamUrl(it.url) &&
                candidateIdentity(it) != currentIdentity &&
                candidateIdentity(it) !in attemptedIdentities
        }
    }
}
