/*
 * Clears the revealed mark on one episode of a show and copies the resulting set of revealed ids
 * into shared Compose state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.BrowsingPrivacy
import com.zenmelix.app.data.Video

/** Per-episode hide action — marks an individual episode as no longer revealed. */
class HideEpisodeAction(
        private val browsingPrivacy: BrowsingPrivacy,
        private val episodeShowKey: String,
        private val video: Video,
        private val revealedEpisodeIds: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        // The set returned by setEpisodeRevealed replaces the state value as a whole, instead of
        // video.id being removed locally.
        val revealed =
                browsingPrivacy.setEpisodeRevealed(
                        showKey = episodeShowKey,
                        episodeId = video.id,
                        revealed = false,
                )
        revealedEpisodeIds.value = revealed
    }
}
