package com.zenmelix.app.data

import androidx.media3.exoplayer.ExoPlayer

/**
 * Process-wide bridge that lets other components reach the live [ExoPlayer] instance
 * together with the metadata of what it is playing.
 */
object PlaybackBridge {

    /** Whether a playback session is currently active. */
    @Volatile
    var sessionActive: Boolean = false

    /** Active ExoPlayer instance - null when no player is active. */
    @Volatile
    var player: ExoPlayer? = null
        private set

    /** Title of the item currently playing. */
    @Volatile
    var title: String = ""
        private set

    /** Secondary line below [title]. */
    @Volatile
    var subtitle: String = ""
        private set

    /** True when there is a *next* episode the user could move to via the in-player skip. */
    @Volatile
    var hasNext: Boolean = false
        private set

    /** Action run by [playNext]; supplied by the caller of [attach]. */
    private var nextAction: (() -> Unit)? = null

    /**
     * Optional change-listener: when non-null fires on every [attach] / [detach] /
     * [detachAll].
     */
    @Volatile
    private var listener: ((ExoPlayer?) -> Unit)? = null

    fun attach(
        player: ExoPlayer,
        title: String,
        subtitle: String,
        hasNext: Boolean,
        onNext: () -> Unit,
    ) {
        this.player = player
        this.title = title
        this.subtitle = subtitle
        this.hasNext = hasNext
        this.nextAction = onNext
        // Fires after every field is set, so the listener sees the new title, subtitle and next
        // action.
        listener?.invoke(player)
    }

    fun detach(player: ExoPlayer) {
        // Only the currently attached player may clear the session, so a stale player detaching
        // late cannot wipe a newer attach.
        if (this.player === player) {
            this.player = null
            // Title and subtitle keep their last values; only the player, hasNext and the next
            // action are cleared.
            this.hasNext = false
            this.nextAction = null
            listener?.invoke(null)
        }
    }

    /** Wipes the session unconditionally. */
    fun detachAll() {
        this.player = null
        this.hasNext = false
        this.nextAction = null
        listener?.invoke(null)
    }

    /** Runs the next-episode action registered in [attach], if any. */
    fun playNext() {
        nextAction?.invoke()
    }

    /** Register a callback that re-fires on every attach / detach; it is invoked at once
     *  with the current player. Pass `null` to unregister. */
    fun setListener(l: ((ExoPlayer?) -> Unit)?) {
        listener = l
        // Invoked at once so a late registrant learns the current player without waiting for the
        // next change.
        l?.invoke(player)
    }
}
