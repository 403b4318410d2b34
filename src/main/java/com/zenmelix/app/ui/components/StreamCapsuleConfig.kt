package com.zenmelix.app.ui.components

/** View flags for the addon stream "capsule" designs. [style] picks the visual design; each
 * `show*` toggle controls whether one group of stream facts is shown. */
data class StreamCapsuleConfig(
    val style: BadgeStyle = BadgeStyle.GROUPED,
    val showResolution: Boolean = true,
    val showHdr: Boolean = true,
    val showAudio: Boolean = true,
    val showLanguages: Boolean = true,
    val showSourceCodec: Boolean = true,
    val showSize: Boolean = true,
) {
    /**
     * The when has no else, so a new StreamFactGroup constant fails to compile until it is mapped
     * to a toggle here.
     */
    fun shows(group: StreamFactGroup): Boolean = when (group) {
        StreamFactGroup.RESOLUTION -> showResolution
        StreamFactGroup.HDR -> showHdr
        StreamFactGroup.AUDIO -> showAudio
        StreamFactGroup.LANGUAGES -> showLanguages
        StreamFactGroup.SOURCE_CODEC -> showSourceCodec
        StreamFactGroup.SIZE -> showSize
    }
}
