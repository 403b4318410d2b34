/*
 * Switches the screen to a new playback request on the main thread, after replaceStream has saved
 * the old position. It first re-checks the generation and disposal flags, then clears per-attempt
 * error state. Source-tracking state is reset only when the type, videoId or liveChannel changes.
 * When both requests are the same non-live item with equal headers and merge audio, it loads a new
 * media source into the existing player. Otherwise it builds a new player, copies the speed
 * across, publishes it and releases the old one.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.mergePlayerSourceSet
import com.zenmelix.app.ui.screens.player.seekToPlaybackStart
import com.zenmelix.app.ui.screens.player.subtitleIdentity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job

/**
 * Hot-swap the stream URL mid-playback without leaving the screen.
 * Keeps position, speed and subtitles where possible; reuses the player for the same VOD item.
 */
internal fun applyReplacedStream(
    gen: Int,
    replaceGen: AtomicInteger,
    disposed: AtomicBoolean,
    oldReq: PlaybackRequest,
    newReq: PlaybackRequest,
    isTv: Boolean,
    repository: StreamRepository,
    old: ExoPlayer,
    startAtMs: Long,
    autoplay: Boolean,
    playerError: MutableState<String?>,
    mimeHealAttempted: MutableState<Boolean>,
    streamsJob: MutableState<Job?>,
    availableStreams: MutableState<List<StreamItem>>,
    attemptedLiveSourceIds: MutableState<Set<String>>,
    attemptedVodSourceUrls: MutableState<Set<String>>,
    currentRequest: MutableState<PlaybackRequest>,
    resumeOfferMs: MutableState<Long?>,
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    settings: SettingsStore,
    context: Context,
    subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    showControls: MutableState<Boolean>,
    controlsTick: MutableIntState,
    activePlayerListenerGeneration: AtomicInteger,
    errorListener: Player.Listener,
    speed: MutableFloatState,
    playerView: MutableState<PlayerView?>,
    player: MutableState<ExoPlayer>,
) {
    // Checked again because replaceGen may have moved on, or the screen may have been disposed,
    // during the switch to the main thread; returning here leaves every state untouched.
    if (gen != replaceGen.get() || disposed.get()) return
    setPlayerError(playerError, null)
    setMimeHealAttempted(mimeHealAttempted, false)
    // A change of item, for example episode 1 to episode 2, rebuilds the source list from
    // newReq.streams alone. The new stream URL is also counted as already attempted. Choosing
    // another source of the same item skips this block, so the attempted sets keep accumulating.
    if (oldReq.type != newReq.type || oldReq.videoId != newReq.videoId || oldReq.liveChannel != newReq.liveChannel) {
        streamsJob.value?.cancel()
        setAvailableStreams(
            availableStreams,
            mergePlayerSourceSet(emptyList(), newReq.streams, newReq.isLive && !isTv),
        )
        setAttemptedLiveSourceIds(attemptedLiveSourceIds, emptySet())
        setAttemptedVodSourceUrls(attemptedVodSourceUrls, setOf(newReq.streamUrl))
    }
    // The new request is recorded before any player work, so both exit paths leave it current.
    setCurrentRequest(currentRequest, newReq)
    repository.pendingPlayback = newReq
    setResumeOfferMs(resumeOfferMs, null)
    setAutoplayNext(autoplayNext, null)
    setNextEpisodeSuggestion(nextEpisodeSuggestion, null)
    // Any difference in these fields, or either request being live, takes the new-player path
    // below.
    val sameVodItem =
        !oldReq.isLive && !newReq.isLive &&
            oldReq.type == newReq.type &&
            oldReq.videoId == newReq.videoId &&
            oldReq.headers == newReq.headers &&
            oldReq.mergeAudioUrl == newReq.mergeAudioUrl
    // Cached resolved subtitles are only reused when the subtitle list is unchanged.
    val subsForSwap =
        if (newReq.subtitles != oldReq.subtitles && resolvedSubs.value.isNotEmpty()) {
            // For example, if the old subtitles are [en] and the new ones are [en, fr], and some
            // were already resolved, nothing is attached. The cached list is kept only when the
            // subtitle lists are equal.
            emptyList()
        } else {
            resolvedSubs.value
        }
    if (sameVodItem) {
        // The same player instance stays published, so the player state and the listeners already
        // added to it are not replaced.
        old.setMediaSource(buildPlaybackMediaSource(isTv, settings, context, newReq, subsForSwap))
        setSubsAttached(
            subsAttached,
            if (subsForSwap.isNotEmpty()) old to subtitleIdentity(subsForSwap) else null,
        )
        // The seek happens before prepare, so loading starts at startAtMs.
        old.seekTo(startAtMs)
        old.prepare()
        old.playWhenReady = autoplay
        setShowControls(showControls, true)
        // The tick changes on every swap even when showControls is already true.
        setControlsTick(controlsTick, controlsTick.intValue + 1)
        return
    }
    val p = buildExo(settings, context, isTv, newReq, subsForSwap)
    // Each new player gets its own guarded listener, gated by activePlayerListenerGeneration and
    // disposed.
    p.addListener(
        guardedPlayerListener(activePlayerListenerGeneration, disposed, errorListener),
    )
    // The user's current speed is copied from the speed state onto the new player.
    p.setPlaybackSpeed(speed.floatValue)
    setSubsAttached(
        subsAttached,
        if (subsForSwap.isNotEmpty()) p to subtitleIdentity(subsForSwap) else null,
    )
    // The view is detached first, then the new player is published, and only then is the old one
    // released.
    playerView.value?.player = null
    setPlayer(player, p)
    old.release()
    // Live streams on phone are positioned as live; [seekToPlaybackStart] picks between
    // [startAtMs] and the default position.
    seekToPlaybackStart(
        isMobileLive = newReq.isLive && !isTv,
        startAtMs = startAtMs,
        seekToPosition = { positionMs ->
            p.seekTo(positionMs)
        },
        seekToDefaultPosition = {
            p.seekToDefaultPosition()
        },
    )
    p.prepare()
    p.playWhenReady = autoplay
    setShowControls(showControls, true)
    setControlsTick(controlsTick, controlsTick.intValue + 1)
}
