/*
 * Player listener that reruns applyPreferredAudioLanguage whenever the track set changes, passing
 * along the shared settings, user-pick flag, player holder and tick counter it was built with.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import com.zenmelix.app.data.SettingsStore

class AudioTrackListener(
    private val settings: SettingsStore,
    private val userPickedAudio: MutableState<Boolean>,
    private val player: MutableState<ExoPlayer>,
    private val trackTick: MutableIntState,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // The reported Tracks are ignored; only the stored holders are passed on.
        applyPreferredAudioLanguage(settings, userPickedAudio, player, trackTick)
    }
}
