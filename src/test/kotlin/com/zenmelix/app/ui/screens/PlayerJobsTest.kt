package com.zenmelix.app.ui.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.printToString
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import com.zenmelix.app.data.SUB_DEFAULT_OFF
import com.zenmelix.app.openSearchResult
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player and the trailer player, from the app's start: home -> title -> stream -> player. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlayerJobsTest {
    init { TestHost.start() }

    // Effects resume on the main thread, as on a device (the rule's default dispatcher resumes a
    // coroutine on whichever thread its suspension ended, e.g. an IO worker).
    @get:Rule
    val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true)[0].performClick()
    private fun await(text: String) = runCatching { compose.awaitText(text) }.getOrElse { dump(); throw it }
    private fun dump() = println(compose.onAllNodes(isRoot(), true).printToString(maxDepth = Int.MAX_VALUE))

    /** The ExoPlayer behind the PlayerView on screen (player or trailer player). */
    private fun exo(): ExoPlayer? {
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)?.player as? ExoPlayer
    }

    /** Runs the looper clock (the player's clock) in small steps, with real time for the loader threads, until [cond]. */
    private fun runUntil(what: String, cond: (ExoPlayer) -> Boolean) {
        repeat(400) {
            compose.waitForIdle()
            dismissPrompts()
            val p = exo()
            if (p != null && cond(p)) return
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            compose.mainClock.advanceTimeBy(250)
        }
        dump()
        val p = exo()
        throw AssertionError("$what: state=${p?.playbackState} pos=${p?.currentPosition} pwr=${p?.playWhenReady} supp=${p?.playbackSuppressionReason} error=${p?.playerError}")
    }

    /** The update prompt and the announcement the app shows at start. */
    private fun dismissPrompts() = listOf("Later", "Got it").forEach { if (shows(it)) click(it) }
    private fun back() = compose.activity.onBackPressedDispatcher.onBackPressed()
    private fun playingVideo(p: ExoPlayer) = p.isPlaying && p.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)

    /** Home -> search -> the title's page. */
    private fun openTitle(name: String) {
        compose.awaitText("Popular Movies", 60_000)
        dismissPrompts()
        click("Search")
        compose.openSearchResult(name)
        compose.awaitText("Watch Now")
    }

    /** The title's page -> Watch Now -> the source labelled [source], until it plays video. */
    private fun playTitle(name: String, source: String = "WEB-DL") {
        openTitle(name)
        click("Watch Now")
        compose.awaitText(source)
        click(source)
        runUntil("plays video") { playingVideo(it) }
    }

    /** Shows the player's controls (they hide while playing) and taps [label]. */
    private fun control(label: String) {
        if (!shows("Sources")) compose.onNodeWithTag("player-gestures").performClick()
        compose.awaitText("Sources")
        click(label)
    }

    @Test
    fun aStreamPlaysWithVideoAndLeavingSavesAResumablePosition() {
        playTitle("Iron Meadow")
        assertTrue(MainActivity.isPlayerActive) // what PiP and the receiver read
        runUntil("reaches 15 s") { it.currentPosition >= 15_000 }
        back()
        // Back on the title's page, play resumes where it was left.
        await("Continue Watching")
        compose.waitUntil(10_000) { !MainActivity.isPlayerActive }
        click("Continue Watching")
        await("Resume playback")
        compose.onNodeWithText("Resume").performClick()
        runUntil("resumes") { playingVideo(it) && it.currentPosition >= 15_000 }
        // Home lists the title under Continue Watching.
        back()
        await("Continue Watching")
        back() // to search
        await("Plavio Search")
        click("Home")
        await("Popular Movies")
        await("Continue Watching")
        assertTrue(compose.onAllNodesWithContentDescription("Iron Meadow").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun subtitlesAudioSpeedSleepAndSourceMenusAct() {
        // A subtitle addon the user installed, beside the sidecar.
        compose.awaitText("Popular Movies", 60_000)
        val app = compose.activity.application as PulseApp
        runBlocking { app.repository.addAddonFromUrl("https://addon.example/manifest.json").getOrThrow() }
        // No subtitle is turned on by default: media3 1.5.1 fails ("Unexpected runtime error") when a
        // sidecar track is turned on at the player's start, before its first load is cancelled, and
        // on this host that cancel can come late. The picks below come later in playback.
        app.settings.subtitleDefaultMode = SUB_DEFAULT_OFF
        playTitle("Blue Harbor")
        // Audio: the clip has no audio track, so the sheet offers the automatic choice, which is taken.
        control("Audio")
        await("Auto")
        click("Auto")
        assertTrue(exo()!!.trackSelectionParameters.overrides.keys.none { it.type == C.TRACK_TYPE_AUDIO })
        back()
        // Subtitles: the sidecar's English and Spanish files are listed, the addon's French one after a search;
        // Spanish is picked, then delayed.
        control("Subtitles")
        await("English")
        await("Spanish")
        click("Search more subtitles")
        await("French")
        click("Spanish")
        await("Spanish · es")
        click("Spanish · es")
        runUntil("spanish subtitles") { p -> p.currentTracks.groups.any { g -> g.isSelected && g.getTrackFormat(0).id.orEmpty().endsWith("/es.srt") } }
        // The delay stepper sits in the panel's scrolled-off part: its action is invoked as a tap would.
        compose.onAllNodesWithContentDescription("More")[0].performSemanticsAction(SemanticsActions.OnClick)
        await("500 ms")
        back() // closes the panel
        // Speed.
        control("1x")
        click("1.5x")
        runUntil("speed 1.5") { it.playbackParameters.speed == 1.5f }
        // Sleep timer: 15 minutes count down on the button.
        control("Sleep")
        click("15 minutes")
        compose.waitUntil(10_000) { shows("15:00") || shows("14:5") }
        // Another source: playback goes on from where it was.
        runUntil("reaches 20 s") { it.currentPosition >= 20_000 }
        control("Sources")
        await("650 MB")
        click("650 MB")
        await("PlavioHD — 720P")
        runUntil("new source plays on") { playingVideo(it) && it.currentMediaItem?.localConfiguration?.uri.toString().contains("720p") }
        assertTrue(exo()!!.currentPosition >= 20_000)
    }

    @Test
    fun theNextEpisodePlaysFromTheEpisodeList() {
        playTitle("Northline")
        assertTrue(shows("S1 · E1"))
        control("Episodes")
        await("Sleeper Car")
        click("Sleeper Car")
        await("S1 · E2")
        runUntil("episode 2 plays") { playingVideo(it) && it.currentMediaItem?.localConfiguration?.uri.toString().contains("E02") }
    }

    @Test
    fun aTrailerPlaysInTheTrailerPlayer() {
        openTitle("Paper Lanterns")
        compose.onAllNodesWithContentDescription("Play trailer")[0].performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("trailer-player")).fetchSemanticsNodes().isNotEmpty() }
        runUntil("trailer plays") { playingVideo(it) }
        assertTrue(shows("Paper Lanterns — Trailer"))
    }
}
