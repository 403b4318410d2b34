/*
 * Suspends until the channel's live-stream flow completes, appending each playable, unseen stream
 * to the caller's list.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.data.isPlayableLiveStreamUrl

/** Adds playable streams with not yet seen URLs from [StreamRepository.liveStreamResultsFlow] to [list]. */
internal suspend fun collectLiveStreams(
    repository: StreamRepository,
    ch: TvChannelRef,
    seenUrls: MutableSet<String>,
    list: MutableList<StreamItem>,
) {
    repository.liveStreamResultsFlow(ch).collect { res ->
        for (s in res.streams) {
            // Checking playability first keeps unplayable URLs out of seenUrls, so a URL is marked
            // seen only when its stream is added.
            if (isPlayableLiveStreamUrl(s.url) && seenUrls.add(s.url)) list.add(s)
        }
    }
}
