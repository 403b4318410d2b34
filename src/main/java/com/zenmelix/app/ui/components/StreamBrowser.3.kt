package com.zenmelix.app.ui.components

import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.debrid.DebridSupport

fun applyStreamPreferences(streams: List<StreamItem>, settings: SettingsStore): List<StreamItem> {
    val order = settings.qualityOrder
    val hasDebrid = !settings.torboxApiKey.isNullOrBlank()
    return streams.mapIndexed { index, stream ->
        val qi = order.indexOf(canonicalStreamQuality(stream)).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val debrid = DebridSupport.debridRank(stream)
        // When TorBox is configured, TorBox-branded rank-7 streams move up to rank 6
        val effectiveDebrid = if (hasDebrid && debrid == 7 && (
                stream.title?.contains("⚡") == true ||
                stream.name?.contains("⚡") == true ||
                stream.sourceName?.contains("TorBox", true) == true
            )) 6 else debrid
        PreferenceSortKey(stream, effectiveDebrid, qi, index)
    }
        .sortedWith(compareBy<PreferenceSortKey> { it.debridRank }.thenBy { it.qualityIdx }.thenBy { it.index })
        .map { it.stream }
}

private val LANGUAGE_NAME_TO_ISO = mapOf<String, String>(
)

private fun normalizeLanguageCode(raw: String?): String? {
    val value = raw?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
    // Names that are not in the map are cut to two letters, so "english" and "en-us" both become
    // "en".
    return LANGUAGE_NAME_TO_ISO[value] ?: if (value.length >= 2) value.take(2) else value
}

fun streamMatchesPreferredLanguage(stream: StreamItem, settings: SettingsStore): Boolean {
    val preferred = normalizeLanguageCode(settings.preferredAudioLanguage) ?: return false
    val audio = normalizeLanguageCode(stream.audioLanguage) ?: return false
    return audio == preferred
}

fun preferLanguageWithinQuality(sorted: List<StreamItem>, settings: SettingsStore): List<StreamItem> {
    // The original order is returned unchanged when no stream matches the preferred language.
    if (settings.preferredAudioLanguage.isNullOrBlank() ||
        sorted.none { streamMatchesPreferredLanguage(it, settings) }
    ) return sorted
    val out = ArrayList<StreamItem>(sorted.size)
    var i = 0
    while (i < sorted.size) {
        val tier = canonicalStreamQuality(sorted[i])
        var j = i
        // Tiers are contiguous runs of equal quality. The same quality split across two runs forms
        // two separate groups.
        while (j < sorted.size && canonicalStreamQuality(sorted[j]) == tier) j++
        val sub = sorted.subList(i, j)
        out.addAll(sub.filter { streamMatchesPreferredLanguage(it, settings) })
        out.addAll(sub.filterNot { streamMatchesPreferredLanguage(it, settings) })
        i = j
    }
    return out
}

// Orders playable streams for autoplay: by the adaptive quality cap or the preferred
// quality, then by language and debrid rank within each quality tier.
fun orderByAutoplayRules(streams: List<StreamItem>, settings: SettingsStore): List<StreamItem> {
    fun rank(quality: String): Int = when (quality) {
        "480p" -> 1
        "720p" -> 2
        "1080p" -> 3
        "2160p" -> 4
        else -> 0
    }

    // Infohash-only streams are never offered to autoplay
    val playable = streams.filterNot { it.url.startsWith("infohash:") }
    if (playable.isEmpty()) return emptyList()
    val order = settings.qualityOrder
    val pref = settings.autoplayQuality
    val targetQuality = if (pref == "Auto") settings.adaptiveQualityCap() else null
    val sorted = if (targetQuality != null) {
        val target = rank(targetQuality)
        playable.sortedWith(
            compareBy<StreamItem> { if (rank(canonicalStreamQuality(it)) <= target) 0 else 1 }
                .thenComparator { o1, o2 ->
                    val s1 = rank(canonicalStreamQuality(o1)).let { if (it <= target) it else -it }
                    val s2 = rank(canonicalStreamQuality(o2)).let { if (it <= target) it else -it }
                    s2.compareTo(s1)
                }
        )
    } else {
    playable.sortedWith(
        compareBy<StreamItem> {
            val q = canonicalStreamQuality(it)
            // A match with the preferred quality scores -1 so it sorts ahead of qualityOrder's
            // first entry. Qualities not in the list sort last.
            if (pref != "Auto" && q == pref) -1 else order.indexOf(q).let { i -> if (i >= 0) i else Int.MAX_VALUE }
        }
    )
    }
    return preferDebridWithinQuality(preferLanguageWithinQuality(sorted, settings))
}

// Within each quality tier, order streams by debrid rank
fun preferDebridWithinQuality(streams: List<StreamItem>): List<StreamItem> {
    if (streams.size < 2) return streams
    val out = ArrayList<StreamItem>(streams.size)
    var i = 0
    while (i < streams.size) {
        val tier = canonicalStreamQuality(streams[i])
        var j = i + 1
        while (j < streams.size && canonicalStreamQuality(streams[j]) == tier) j++
        val sub = streams.subList(i, j).sortedWith(compareBy { DebridSupport.debridRank(it) })
        out.addAll(sub)
        i = j
    }
    return out
}

// Pick the first ordered stream within the user's size cap (streams with unknown
// size count as within it), falling back to the first ordered stream.
fun pickAutoplayStream(streams: List<StreamItem>, settings: SettingsStore): StreamItem? {
    // Nothing to pick when every stream is infohash-only
    if (streams.all { it.url.startsWith("infohash:") }) return null
    val maxGb = settings.autoplayMaxSizeGb
    val ordered = orderByAutoplayRules(streams, settings)
    return ordered.firstOrNull { stream ->
        maxGb <= 0 || streamSizeGb(stream)?.let { it <= maxGb } != false
    } ?: ordered.firstOrNull()
}
