/*
 * Holds parsed stream attributes and turns them into display strings, one per fact group.
 * groupParts maps a StreamFactGroup to the non-null parts for that group. groupedCapsules walks
 * the groups in enum order and skips any group the config hides or that has no parts. It joins the
 * remaining parts with a middle dot.
 */
package com.zenmelix.app.ui.components

data class StreamFacts(
    val displayName: String,
    val quality: String? = null,
    val qualityTag: String? = null,
    val sourceType: String? = null,
    val remux: Boolean = false,
    val hdrFormats: List<String> = emptyList(),
    val hdrFormatsFull: List<String> = emptyList(),
    val audioCodec: String? = null,
    val atmos: Boolean = false,
    val channels: String? = null,
    val languages: List<String> = emptyList(),
    val languageCodes: List<String> = emptyList(),
    val codec: String? = null,
    val bitDepth: String? = null,
    val version: String? = null,
    val size: String? = null,
    val providerLine: String? = null,
) {
    /**
     * displayName, hdrFormatsFull, languageCodes and providerLine are not checked, so a stream
     * with only language codes reports no facts.
     */
    val hasFacts: Boolean get() = quality != null || qualityTag != null ||
        sourceType != null || remux || hdrFormats.isNotEmpty() ||
        audioCodec != null || atmos || channels != null || languages.isNotEmpty() ||
        codec != null || bitDepth != null || version != null || size != null

    fun groupParts(group: StreamFactGroup): List<String> {
        return when (group) {
            StreamFactGroup.RESOLUTION -> listOfNotNull(quality, qualityTag)
            StreamFactGroup.HDR -> hdrFormats
            StreamFactGroup.AUDIO -> listOfNotNull(audioCodec, if (atmos) "Atmos" else null, channels)
            StreamFactGroup.LANGUAGES -> languageCodes
            // Codec and bit depth become one part only when both exist, e.g. HEVC with 10bit gives
            // "HEVC 10bit"; a bit depth without a codec is dropped.
            StreamFactGroup.SOURCE_CODEC -> listOfNotNull(
                sourceType,
                if (remux) "REMUX" else null,
                if (codec != null && bitDepth != null) "$codec $bitDepth" else codec,
                version,
            )
            StreamFactGroup.SIZE -> listOfNotNull(size)
        }
    }

    // Capsules: group + joined value, for shown groups that have parts
    fun groupedCapsules(config: StreamCapsuleConfig): List<Pair<StreamFactGroup, String>> {
        return StreamFactGroup.entries.mapNotNull { group ->
            if (!config.shows(group)) return@mapNotNull null
            val parts = groupParts(group)
            // E.g. quality 1080p and tag WEB-DL yield RESOLUTION paired with "1080p · WEB-DL".
            if (parts.isEmpty()) null else group to parts.joinToString(" · ")
        }
    }
}
