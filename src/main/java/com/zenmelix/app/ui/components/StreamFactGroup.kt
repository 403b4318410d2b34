/*
 * Fact groups; their declaration order sets the order of capsules from
 * StreamFacts.groupedCapsules.
 */
package com.zenmelix.app.ui.components

enum class StreamFactGroup {
    RESOLUTION,
    HDR,
    AUDIO,
    LANGUAGES,
    SOURCE_CODEC,
    SIZE,
}
