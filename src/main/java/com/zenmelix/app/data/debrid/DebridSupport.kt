/*
 * Shared stream helpers for debrid handling. They pull a torrent hash from a stream or magnet link
 * and decide which streams still wait for resolution. They rank and label resolved streams by
 * source name. They also turn a saved key and a stored check verdict into an account state and its
 * display text. hashFor feeds hasPending and pendingStreams, and isResolved gates debridRank and
 * cachedLabel. The object keeps no state between calls.
 */
package com.zenmelix.app.data.debrid

import com.zenmelix.app.data.AppConfig
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem

object DebridSupport {

    /**
     * The query is scanned one parameter at a time. The first matching parameter decides the
     * result: a valid hash is returned, and an invalid one ends the scan with null.
     */
    fun magnetHash(url: String): String? {
        if (!url.startsWith("magnet:", ignoreCase = true)) return null
        val query = url.substringAfter('?', "")
        if (query.isEmpty()) return null
        for (key in query.split(*charArrayOf())) {
            val name = key.substringBefore('=')
            if (!name.equals("", ignoreCase = true)) continue
            val value = key.substringAfter('=', "")
            if (!value.startsWith("", ignoreCase = true)) continue
            // Skip the 9-character prefix in front of the hash
            val raw = value.substring(9).trim().lowercase()
            if (isValidHash(raw)) return raw
            break
        }
        return null
    }

    // Accepts a 40-char hex hash or a 32-char base32 hash
    private fun isValidHash(hash: String): Boolean {
        // Both checks run on the lowercased text, so a hex hash written in uppercase in the link
        // still passes.
        if (hash.length == 40 && hash.all { it in '0'..'9' || it in 'a'..'f' }) return true
        if (hash.length == 32 && hash.all { it in 'a'..'z' || it in '2'..'7' }) return true
        return false
    }

    /**
     * For infohash: urls only the infoHash field counts. Magnet urls prefer that field and fall
     * back to parsing the url. Every other url yields null and so is never pending.
     */
    fun hashFor(stream: StreamItem): String? = when {
        stream.url.startsWith("infohash:") -> stream.infoHash?.takeIf { it.isNotBlank() }
        stream.url.startsWith("magnet:", ignoreCase = true) ->
            stream.infoHash?.takeIf { it.isNotBlank() } ?: magnetHash(stream.url)
        else -> null
    }

    /**
     * Resolution is read from resolvedInfoHash being set, not from the url.
     */
    fun isResolved(stream: StreamItem): Boolean = stream.resolvedInfoHash != null

    /**
     * Lower numbers sort first. Resolved streams rank 0 to 6 and unresolved ones 7, so each
     * resolved stream comes before each unresolved one. A resolved stream with no source name or
     * an unknown one gets 6.
     */
    fun debridRank(stream: StreamItem): Int {
        if (!isResolved(stream)) return 7
        val src = stream.sourceName ?: return 6
        return when {
            src.startsWith("") -> 0
            src.startsWith("") -> 1
            src.startsWith("\u26A1 Premiumize") -> 2
            src.startsWith("\u26A1 AllDebrid") -> 3
            src.startsWith("\u26A1 Debrid-Link") -> 4
            src.startsWith("\u26A1 Offcloud") -> 5
            else -> 6
        }
    }

    /**
     * Returns null for unresolved streams. A resolved stream with no source name or an unknown one
     * gets the generic label.
     */
    fun cachedLabel(stream: StreamItem): String? {
        if (!isResolved(stream)) return null
        val src = stream.sourceName ?: return "Debrid Cached"
        return when {
            src.startsWith("") -> "TorBox Cached"
            src.startsWith("") -> "Real-Debrid Cached"
            src.startsWith("\u26A1 Premiumize") -> "Premiumize Cached"
            src.startsWith("\u26A1 AllDebrid") -> "AllDebrid Cached"
            src.startsWith("\u26A1 Debrid-Link") -> "Debrid-Link Cached"
            src.startsWith("\u26A1 Offcloud") -> "Offcloud Cached"
            else -> "Debrid Cached"
        }
    }

    /**
     * True only when debrid is enabled in the app config and at least one of the six provider keys
     * is non-blank.
     */
    fun isActive(settings: SettingsStore): Boolean =
        AppConfig.debridEnabled() && listOf(
            settings.torboxApiKey,
            settings.realDebridApiKey,
            settings.premiumizeApiKey,
            settings.allDebridApiKey,
            settings.debridLinkApiKey,
            settings.offcloudApiKey,
        ).any { !it.isNullOrBlank() }

    fun hasPending(streams: List<StreamItem>): Boolean =
        streams.any { hashFor(it) != null }

    fun pendingStreams(streams: List<StreamItem>): List<StreamItem> =
        streams.filter { hashFor(it) != null }

    /**
     * Rows match on file index, file path and either the same infoHash with both urls infohash:,
     * or an identical magnet url. A target with any other url never matches.
     */
    fun isSamePendingRow(candidate: StreamItem, target: StreamItem): Boolean =
        candidate.fileIdx == target.fileIdx &&
            candidate.filePath == target.filePath &&
            when {
                target.url.startsWith("infohash:") ->
                    candidate.infoHash == target.infoHash && candidate.url.startsWith("infohash:")
                target.url.startsWith("magnet:", ignoreCase = true) ->
                    candidate.url == target.url
                else -> false
            }

    enum class AccountState { NO_KEY, NOT_CHECKED, CHECKING, ACTIVE, INVALID, UNREACHABLE }

    /**
     * Checks run in order: a missing key beats a running check, which beats any stored verdict.
     * Null or unknown verdicts read as NOT_CHECKED. Example: key present, check running, verdict
     * "rejected" gives CHECKING.
     */
    fun accountState(
        keyPresent: Boolean,
        persistedVerdict: String?,
        checkInFlight: Boolean = false,
    ): AccountState = when {
        !keyPresent -> AccountState.NO_KEY
        checkInFlight -> AccountState.CHECKING
        persistedVerdict == "working" -> AccountState.ACTIVE
        persistedVerdict == "rejected" -> AccountState.INVALID
        persistedVerdict == "unreachable" -> AccountState.UNREACHABLE
        else -> AccountState.NOT_CHECKED
    }

    fun accountStateText(state: AccountState): String = when (state) {
        AccountState.NO_KEY -> "Not connected"
        AccountState.NOT_CHECKED -> "Saved \u2014 not checked"
        AccountState.CHECKING -> "Checking\u2026"
        AccountState.ACTIVE -> "Connected"
        AccountState.INVALID -> "Wrong key"
        AccountState.UNREACHABLE -> "Saved \u2014 couldn't check"
    }
}
