/*
 * Polls the player's text tracks up to fifteen times, 300ms apart (about 4.5s), for one whose
 * format id equals the newest added subtitle's url. On a match it re-enables text tracks,
 * overrides selection to that single track, bumps trackTick and stops.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.Subtitle
import kotlinx.coroutines.delay

/**
 * When a subtitle was just added, wait for Media3 to surface it as a text
 * track, then select it.
 */
private suspend fun subtitleTrackSelection(
    addedSubs: MutableState<List<Subtitle>>,
    playerState: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
) {
    // Only the most recently added subtitle is looked for; an empty list returns at once.
    val last = addedSubs.value.lastOrNull() ?: return
    for (attempt in 0..14) {
        val group: Tracks.Group? = playerState.value.currentTracks.groups.firstOrNull { g ->
            g.type == C.TRACK_TYPE_TEXT &&
                (0 until g.length).any { g.getTrackFormat(it).id == last.url }
        }
        if (group != null) {
            // first cannot throw here, since the group was picked by this same predicate.
            val idx = (0 until group.length).first { i -> group.getTrackFormat(i).id == last.url }
            playerState.value.trackSelectionParameters = playerState.value.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(idx)))
                .build()
            trackTick.intValue++
            break
        }
        // If no attempt matches, the loop ends silently with selection unchanged.
        delay(300)
    }
}
