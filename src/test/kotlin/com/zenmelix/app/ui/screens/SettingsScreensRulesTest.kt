/*
 * Tests two rules of the settings screens without any UI. One is the hub's word search over
 * entries. The other is the quality-order moves, checked through applyStreamPreferences, which
 * sorts streams by the saved order. The plain Application class supplies a context for
 * SettingsStore without the app's own start-up.
 */
package com.zenmelix.app.ui.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.ui.components.applyStreamPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The plain rules of the settings screens: the hub's search and the quality-order moves. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreensRulesTest {
    /**
     * Each entry has a section, a title and keyword text. Its click action is empty, since only
     * matching is tested.
     */
    private val entries = listOf(
        SettingsEntry("Appearance", "Reduced motion", "animation motion hero slides") {},
        SettingsEntry("Playback & Subs", "Subtitles", "captions languages sdh forced delay") {},
        SettingsEntry("Help & about", "Crash reports", "crash reports sentry privacy") {},
    )

    @Test
    fun searchNeedsEveryWordSomewhereInTheEntry() {
        // A query of only spaces returns the list unchanged.
        assertEquals(entries, filterSettingsEntries(entries, "  "))
        // Matching ignores case: "SDH" finds the keyword "sdh".
        assertEquals(listOf("Subtitles"), filterSettingsEntries(entries, "SDH").map { it.title })
        // Words may come from the section, the title and the search text, in any order.
        assertEquals(listOf("Reduced motion"), filterSettingsEntries(entries, "  hero   appearance ").map { it.title })
        // Every word must match within one entry. "motion" and "sdh" belong to different entries,
        // so nothing matches.
        assertEquals(emptyList<SettingsEntry>(), filterSettingsEntries(entries, "motion sdh"))
        assertEquals(emptyList<SettingsEntry>(), filterSettingsEntries(entries, "wifi"))
    }

    @Test
    fun movingAQualityStoresTheOrderThatSortsTheStreams() {
        val settings = SettingsStore(ApplicationProvider.getApplicationContext<Application>())
        val order = mutableStateOf(listOf("2160p", "1080p", "720p", "480p"))
        settings.qualityOrder = order.value
        val hd = StreamItem(url = "https://cdn.example/hd.mp4", name = "Addon", title = "Show 720p")
        val uhd = StreamItem(url = "https://cdn.example/uhd.mkv", name = "Addon", title = "Show 2160p")
        // With 2160p first in the order, uhd sorts ahead of hd.
        assertEquals(uhd, applyStreamPreferences(listOf(hd, uhd), settings).first())

        // Up at 2 gives 2160p, 720p, 1080p, 480p, and up at 1 then gives 720p, 2160p, 1080p, 480p.
        MoveQualityUpAction(2, settings, order)()
        MoveQualityUpAction(1, settings, order)()
        assertEquals(listOf("720p", "2160p", "1080p", "480p"), order.value)
        // Each move also writes the order to the store, where stream sorting reads it.
        assertEquals(order.value, settings.qualityOrder)
        assertEquals(hd, applyStreamPreferences(listOf(uhd, hd), settings).first())

        // The ends don't move: the top has nothing above it, the bottom nothing below.
        MoveQualityUpAction(0, settings, order)()
        MoveQualityDownAction(3, settings, order)()
        assertEquals(listOf("720p", "2160p", "1080p", "480p"), settings.qualityOrder)
        // Down at 0 swaps the first two entries: 2160p, 720p, 1080p, 480p.
        MoveQualityDownAction(0, settings, order)()
        assertEquals(listOf("2160p", "720p", "1080p", "480p"), settings.qualityOrder)
    }
}
