/*
 * Attaches resolved subtitles to the player, but only after its first prepare has finished. The
 * pending default subtitle URL is read and cleared at the same time, so it is applied once. A
 * later call passes null instead.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Pair

/**
 * Once the player has finished its initial prepare and resolved subs are available,
 * attach them, consuming the pending default subtitle URL.
 */
internal fun subtitleAttachOnPrepare(disposed: AtomicBoolean, initialPrepareDone: MutableState<Boolean>, resolvedSubs: MutableState<List<ResolvedSubtitle>>, pendingDefaultSubUrl: MutableState<String?>, subsAttached: MutableState<Pair<ExoPlayer, String>?>, player: MutableState<ExoPlayer>, currentRequest: MutableState<PlaybackRequest>, isTv: Boolean, settings: SettingsStore, context: Context, trackTick: MutableIntState) {
    // Before the first prepare, nothing happens and the pending default stays in place for a later
    // call.
    if (!initialPrepareDone.value) return
    if (resolvedSubs.value.isNotEmpty() && !disposed.get()) {
        val default = pendingDefaultSubUrl.value
        // Clearing before the attach ensures that a repeated call does not reapply the same
        // default.
        pendingDefaultSubUrl.value = null
        attachResolvedSubtitles(subsAttached, player, currentRequest, isTv, settings, context, trackTick, resolvedSubs.value, default)
    }
}
