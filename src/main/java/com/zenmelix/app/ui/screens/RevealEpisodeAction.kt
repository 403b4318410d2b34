/*
 * Marks one episode of a show as revealed and stores the set of revealed ids returned by
 * browsingPrivacy in shared Compose state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.BrowsingPrivacy
import com.zenmelix.app.data.Video

/** Per-episode reveal action — marks an individual episode as revealed. */
class RevealEpisodeAction(
        private val browsingPrivacy: BrowsingPrivacy,
        private val episodeShowKey: String,
        private val video: Video,
        private val revealedEpisodeIds: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        // Same steps as HideEpisodeAction but with revealed = true; the returned set overwrites
        // revealedEpisodeIds rather than video.id being added locally.
        val revealed =
                browsingPrivacy.setEpisodeRevealed(
                        showKey = episodeShowKey,
                        episodeId = video.id,
                        revealed = true,
                )
        revealedEpisodeIds.value = revealed
    }
}
