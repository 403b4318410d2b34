package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamProber
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.debrid.DebridSupport
import com.zenmelix.app.ui.components.pickAutoplayStream

import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

/**
 * Decides which stream to hand to the player for a pending play request, or null to keep
 * waiting. Resume outranks autoplay: an in-progress episode replays the stream it was
 * watched on when it can be matched. Otherwise autoplay picks, or, with autoplay off, the
 * prober searches for the best stream once per list size.
 */
internal suspend fun pickPendingStream(
    list: List<StreamItem>,
    resumeCheckedFor: Ref.IntRef,
    repository: StreamRepository,
    req: PlaybackRequest,
    settings: SettingsStore,
    probedFor: Ref.IntRef,
    isTv: Boolean,
    debridActive: Boolean,
    latestAll: AtomicReference<List<StreamItem>>,
    debridHoldStartedAt: Ref.LongRef,
): StreamItem? {
    var pick: StreamItem? = null
    // Resume is looked up once per list size, so a later emission of the same size skips it and
    // keeps any autoplay or prober result.
    if (resumeCheckedFor.element != list.size) {
        resumeCheckedFor.element = list.size
        val state = repository.playbackRowFor(req.imdbId, req.season, req.episode, req.videoId)
        // Only resume positions of at least 10 s count as in progress.
        if (state != null && state.positionMs >= 10_000L) {
            pick = repository.matchResumeStream(state, list)
        }
    }
    // Autoplay runs on every call while enabled, and the prober below runs only when autoplay is
    // off.
    if (pick == null && settings.streamAutoplay) {
        pick = pickAutoplayStream(list, settings)
    }
    if (pick == null && !settings.streamAutoplay && probedFor.element != list.size) {
        // Fallback path only: latch per list size so the prober doesn't rescan the whole list
        // on every stream emission.
        probedFor.element = list.size
        // "Auto" passes the adaptive cap and no target. Any other value passes as the target with
        // no cap.
        val cap = if (settings.autoplayQuality == "Auto") settings.adaptiveQualityCap() else null
        val target = settings.autoplayQuality.takeIf { it != "Auto" }
        pick = StreamProber.findBest(list, isTv, cap, settings.autoplayMaxSizeGb, target, settings.preferredAudioLanguage)
    }
    // A pick without a resolved info hash is held back while debrid items are still pending,
    // for at most 6 s measured from the first hold; after that it goes in regardless.
    val chosen = pick
    if (chosen != null && chosen.resolvedInfoHash == null && debridActive &&
        DebridSupport.hasPending(latestAll.get())
    ) {
        // A zero means no hold has started. Stamped at t, a call at t+5 s is still held and one at
        // t+6 s passes.
        if (debridHoldStartedAt.element == 0L) debridHoldStartedAt.element = System.currentTimeMillis()
        if (System.currentTimeMillis() - debridHoldStartedAt.element < 6_000L) {
            pick = null
            // Clearing the latches lets the held pick be worked out again on the next call.
            resumeCheckedFor.element = -1
            probedFor.element = -1
        }
    }
    return pick
}
