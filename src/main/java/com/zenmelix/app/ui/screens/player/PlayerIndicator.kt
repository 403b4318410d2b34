package com.zenmelix.app.ui.screens.player

/**
 * What the player's transient centre overlay shows after a gesture or an event: a message, the
 * seek offset being dragged to, or the volume/brightness level in percent.
 */
sealed class PlayerIndicator {
    /** A short notice; with [loading] a spinner goes beside it (e.g. "Loading episode…"). */
    data class Message(val text: String, val loading: Boolean = false) : PlayerIndicator()

    /** The signed offset of a drag-to-seek, e.g. "+1:30". */
    data class Seek(val label: String) : PlayerIndicator()

    data class Volume(val percent: Int) : PlayerIndicator()

    data class Brightness(val percent: Int) : PlayerIndicator()

    companion object {
        /** A [Message], written as `PlayerIndicator(text, loading)`. */
        operator fun invoke(text: String, loading: Boolean): PlayerIndicator = Message(text, loading)
    }
}
