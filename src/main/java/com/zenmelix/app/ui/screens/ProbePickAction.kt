/*
 * Picks the best playable stream under the user's autoplay settings, then publishes Probing
 * followed by Found or None, and warms up the chosen URL.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.PlaybackHttp
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamProber
import com.zenmelix.app.data.isPlayableLiveStreamUrl

suspend fun DetailViewModel.probePickAction(latest: List<StreamItem>, capNow: String?) {
    setPickState(PickState.Probing)
    val playable = latest.filter { isPlayableLiveStreamUrl(it.url) }
    val isTv = isTv()
    val cap = repo.settings.autoplayMaxSizeGb
    // The "Auto" setting means no quality filter, so it is passed as null.
    val qual = repo.settings.autoplayQuality.takeIf { it != "Auto" }
    val lang = repo.settings.preferredAudioLanguage
    val best = StreamProber.findBest(playable, isTv, capNow, cap, qual, lang)
    setPickState(if (best != null) PickState.Found(best) else PickState.None)
    best?.let { PlaybackHttp.warmUp(it.url) }
}
