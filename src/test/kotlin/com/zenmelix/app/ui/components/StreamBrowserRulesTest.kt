/*
 * Checks the pure stream-ranking and text helpers of the components package on hand-built
 * StreamItem fixtures. uhd, fullHd, hd and unknown differ in quality token, size text and name
 * line, so each rule can be told apart. Parsing through parseStreamInfo and streamFacts is checked
 * field by field. The list rules that build on it come next: quality normalization and filtering,
 * ranking by applyStreamPreferences and orderByAutoplayRules, and the size cap in
 * pickAutoplayStream. Settings come from a SettingsStore built fresh in setUp on the application
 * Robolectric gives each test.
 */
package com.zenmelix.app.ui.components

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.ui.screens.player.displayLanguage
import com.zenmelix.app.ui.screens.player.formatMs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The stream-title parsing, quality filtering and autoplay ordering rules of StreamBrowser.kt. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamBrowserRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var settings: SettingsStore

    /**
     * Carries both a "4K" token on its name's second line and 2160p in its title, plus HEVC, DV,
     * HDR10, TrueHD, Atmos, REMUX and a size on the title's second line.
     */
    private val uhd = StreamItem(
        url = "https://cdn.example/a.mkv",
        name = "Torrentio\n4K",
        title = "Movie.2023.2160p.BluRay.REMUX.HEVC.DV.HDR10.TrueHD.Atmos-GRP.mkv\n\uD83D\uDCBE 54.2 GB",
    )
    /**
     * Has 1080p in both name and title, a size with no line break before it, two languages and
     * DDP5.1 audio.
     */
    private val fullHd = StreamItem(
        url = "https://cdn.example/b",
        name = "MediaFusion 1080p",
        title = "The.Beekeeper.2024.1080p.WEB-DL.DDP5.1.Hindi.English.x264-GRP 2.1 GB",
    )
    /**
     * A 720p item with its size in MB, "700MB", with no space.
     */
    private val hd = StreamItem(url = "https://cdn.example/c.mp4", name = "Addon", title = "Some Show S01E02 720p HDTV 700MB")
    /**
     * Has no quality, size or facts anywhere, so it exercises every fallback.
     */
    private val unknown = StreamItem(url = "https://cdn.example/d", name = "Addon", title = "Direct link")

    @Before
    fun setUp() {
        settings = SettingsStore(app)
    }

    @Test
    fun parsesQualitySourceCodecAudioAndSizeFromTheText() {
        val info = parseStreamInfo(uhd)
        assertEquals("4K", info.quality) // an explicit 4K token wins over 2160p
        assertEquals("HEVC", info.codec)
        assertEquals("TRUEHD", info.audio)
        assertEquals("54.2 GB", info.size)
        val web = parseStreamInfo(fullHd)
        assertEquals("1080p", web.quality)
        assertEquals("WEB-DL", web.source)
        assertEquals("2.1 GB", web.size)
        // Word tiers: FHD is tested before HD, so text naming both reads as 1080p.
        assertEquals("1080p", parseStreamInfo(StreamItem(url = "u", title = "Film FHD HD")).quality)
        assertEquals("720p", parseStreamInfo(StreamItem(url = "u", title = "Film HD")).quality)
        assertEquals("480p", parseStreamInfo(StreamItem(url = "u", title = "Film SD")).quality)
        assertEquals("700 MB", parseStreamInfo(hd).size)
        // Text with no quality token yields null, not a default tier.
        assertNull(parseStreamInfo(unknown).quality)
    }

    @Test
    fun factsCleanTheReleaseNameAndReadHdrAudioLanguagesAndProvider() {
        val f = streamFacts(uhd, showSize = true)
        assertEquals("Movie (2023)", f.displayName)
        // Unlike parseStreamInfo's "4K", streamFacts reports the resolution 2160p and moves 4K
        // into qualityTag.
        assertEquals("2160p", f.quality)
        assertEquals("4K UHD", f.qualityTag)
        assertEquals("BluRay", f.sourceType)
        assertTrue(f.remux)
        // HDR10 comes before DV even though DV comes first in the title.
        assertEquals(listOf("HDR10", "DV"), f.hdrFormats)
        assertEquals(listOf("HDR10", "Dolby Vision"), f.hdrFormatsFull)
        assertEquals("TrueHD", f.audioCodec)
        assertTrue(f.atmos)
        assertEquals("54.2 GB", f.size)
        // Only the first line of name is kept; the "4K" on the second line is dropped.
        assertEquals("Torrentio", f.providerLine)
        // Default capsule config gives five groups, in this order: resolution, HDR, audio, source
        // with remux and codec, then size, each group joined with " · ".
        assertEquals(
            listOf("2160p · 4K UHD", "HDR10 · DV", "TrueHD · Atmos", "BluRay · REMUX · HEVC", "54.2 GB"),
            f.groupedCapsules(StreamCapsuleConfig()).map { it.second },
        )
        // Without showSize the size is left out (and the facts are not taken from the sized cache).
        assertNull(streamFacts(uhd, showSize = false).size)

        val w = streamFacts(fullHd, showSize = true)
        assertEquals("The Beekeeper (2024)", w.displayName)
        assertEquals("WEB-DL", w.sourceType)
        assertEquals("DDP", w.audioCodec)
        // "DDP5.1" is split into audio codec DDP and channels 5.1.
        assertEquals("5.1", w.channels)
        assertEquals(listOf("Hindi", "English"), w.languages)
        // Codes come in the same order as the language names.
        assertEquals(listOf("HI", "EN"), w.languageCodes)
        assertEquals("x264", w.codec)
        assertEquals("MediaFusion", w.providerLine)
    }

    @Test
    fun aFileNameWithoutYearOrFactsKeepsItsExtensionAndBytesFormatAsBinaryUnits() {
        // 1_610_612_736 bytes = 1.5 × 1024³, so binary units give "1.50 GB".
        val plain = StreamItem(url = "https://cdn.example/e", title = "Home.Video.Clip.mkv", videoSize = 1_610_612_736L)
        val f = streamFacts(plain, showSize = true)
        assertEquals("Home Video Clip.mkv", f.displayName)
        assertEquals("1.50 GB", f.size) // no size in the text, so the byte count is used
        // 524_288_000 bytes = 500 × 1024²; MB is shown with one decimal and GB with two.
        assertEquals("500.0 MB", streamFacts(plain.copy(url = "https://cdn.example/f", videoSize = 524_288_000L), true).size)
    }

    @Test
    fun qualitiesNormalizeSortBestFirstAndFilter() {
        // Input is trimmed and case-folded: "2160P" becomes "4K", " fhd " becomes 1080p, and "all"
        // means no filter, so it gives null.
        assertEquals("4K", normalizeStreamQuality("2160P"))
        assertEquals("1080p", normalizeStreamQuality(" fhd "))
        assertEquals("720p", normalizeStreamQuality("HD"))
        assertNull(normalizeStreamQuality("all"))
        val streams = listOf(hd, unknown, uhd, fullHd)
        // Lists only the qualities present, best first; unknown adds nothing.
        assertEquals(listOf("4K", "1080p", "720p"), availableStreamQualities(streams))
        // The alias "FHD" matches the 1080p item only, and a null quality returns the list
        // unchanged.
        assertEquals(listOf(fullHd), filterStreamsByQuality(streams, "FHD"))
        assertEquals(streams, filterStreamsByQuality(streams, null))
        // Gives the resolution form, "2160p" rather than "4K", and an empty string rather than
        // null when none is found.
        assertEquals("2160p", canonicalStreamQuality(uhd))
        assertEquals("", canonicalStreamQuality(unknown))
        // 700 MB / 1024 ≈ 0.684 GB, so each unit step is a factor of 1024; an unknown size gives
        // null.
        assertEquals(700.0 / 1024.0, streamSizeGb(hd)!!, 1e-9)
        assertNull(streamSizeGb(unknown))
    }

    @Test
    fun displayNameMergesTitleAndNameWithoutRepeats() {
        // The name adds nothing beyond the title once case and punctuation are folded, so only the
        // title is kept.
        assertEquals(
            "Movie.2023.1080p.WEB-DL.mkv",
            streamDisplayName("Movie.2023.1080p.WEB-DL.mkv", "movie 2023 1080p web dl"),
        )
        // With a null title and a blank name, the URL's host is used.
        assertEquals("cdn.example", streamDisplayName(null, " ", "https://cdn.example/x/y"))
        assertEquals("Addon", StreamItem(url = "u", name = "Addon").addonKey())
        // addonKey is the name, or "Unknown" when there is none.
        assertEquals("Unknown", StreamItem(url = "u").addonKey())
    }

    @Test
    fun preferencesSortDebridFirstThenByTheQualityOrder() {
        val streams = listOf(hd, unknown, fullHd, uhd)
        assertEquals(listOf(uhd, fullHd, hd, unknown), applyStreamPreferences(streams, settings))
        // A custom qualityOrder changes the tiers, but an item with no quality still sorts last.
        settings.qualityOrder = listOf("720p", "1080p", "2160p", "480p")
        assertEquals(listOf(hd, fullHd, uhd, unknown), applyStreamPreferences(streams, settings))
        // A resolved (debrid) link goes ahead of any unresolved one, whatever its quality.
        val cached = hd.copy(url = "https://cdn.example/cached", resolvedInfoHash = "abc")
        assertEquals(cached, applyStreamPreferences(listOf(uhd, cached), settings).first())
    }

    @Test
    fun withTorBoxConfiguredItsUnresolvedLinksMoveUp() {
        val bolt = hd.copy(url = "https://cdn.example/bolt", title = "\u26A1 Show 720p")
        assertEquals(listOf(uhd, bolt), applyStreamPreferences(listOf(bolt, uhd), settings))
        settings.torboxApiKey = "key"
        assertEquals(listOf(bolt, uhd), applyStreamPreferences(listOf(bolt, uhd), settings))
    }

    @Test
    fun autoplayTakesThePreferredQualityWithinTheSizeCap() {
        // The preferred tier leads, then the rest follow in the default order: fullHd, uhd, hd,
        // unknown.
        settings.autoplayQuality = "1080p"
        val streams = listOf(hd, unknown, uhd, fullHd)
        assertEquals(listOf(fullHd, uhd, hd, unknown), orderByAutoplayRules(streams, settings))
        assertEquals(fullHd, pickAutoplayStream(streams, settings))
        settings.autoplayQuality = "2160p"
        // Cap of 1 GB, compared through the size in GB, so 700 MB ≈ 0.68 GB passes.
        settings.autoplayMaxSizeGb = 1
        // 54.2 GB and 2.1 GB are over the cap; 700 MB is under it.
        assertEquals(hd, pickAutoplayStream(streams, settings))
        // Nothing within the cap: the first ordered stream is taken anyway.
        assertEquals(uhd, pickAutoplayStream(listOf(fullHd, uhd), settings))
        // A stream of unknown size counts as within the cap.
        assertEquals(unknown, pickAutoplayStream(listOf(fullHd, unknown), settings))
    }

    @Test
    fun autoplayNeverOffersInfohashOnlyStreams() {
        settings.autoplayQuality = "1080p"
        // An infohash: URL is never picked, even as the only candidate; null is returned instead.
        val magnet = StreamItem(url = "infohash:0123456789abcdef", title = "Movie 1080p")
        assertNull(pickAutoplayStream(listOf(magnet), settings))
        // hd is taken even though it is not the preferred 1080p, because it is the only playable
        // item.
        assertEquals(hd, pickAutoplayStream(listOf(magnet, hd), settings))
    }

    @Test
    fun thePreferredAudioLanguageLeadsWithinItsQualityTier() {
        settings.autoplayQuality = "1080p"
        val english = fullHd.copy(url = "https://cdn.example/en", audioLanguage = "en")
        val persian = fullHd.copy(url = "https://cdn.example/fa", audioLanguage = "Persian")
        settings.setPreferredAudioLanguage("fa")
        assertTrue(streamMatchesPreferredLanguage(persian, settings)) // "Persian" maps to "fa"
        assertFalse(streamMatchesPreferredLanguage(english, settings))
        // Inside the 1080p tier persian leads english, though english came first in the input; hd
        // stays after the tier.
        assertEquals(listOf(persian, english, hd), orderByAutoplayRules(listOf(english, hd, persian), settings))
    }

    @Test
    fun helperTextRules() {
        // m:ss under an hour and h:mm:ss from an hour up; 3_725_000 ms = 1 h 2 min 5 s, and
        // negative values clamp to 0:00.
        assertEquals("1:35", formatMs(95_000))
        assertEquals("1:02:05", formatMs(3_725_000))
        assertEquals("0:00", formatMs(-5))
        assertEquals("English", displayLanguage("en"))
        // "pt_BR" is read by its language part only; a blank code gives null.
        assertEquals("Portuguese", displayLanguage("pt_BR"))
        assertNull(displayLanguage(" "))
        // The text stays unchanged and gets exactly one span carrying the accent color.
        val text = accentStarText("12 sources · ★ 7.8", Color.Red)
        assertEquals("12 sources · ★ 7.8", text.text)
        assertEquals(1, text.spanStyles.size)
        assertEquals(Color.Red, text.spanStyles[0].item.color)
    }
}
