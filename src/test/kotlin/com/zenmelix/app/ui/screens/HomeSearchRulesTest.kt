/*
 * Checks home and search rules as plain functions: the order in which the hero picks titles from
 * catalog rows, the stored search history, and how a saved playback record becomes a resume
 * request and a progress fraction. The meta and row helpers build previews and rows whose addon id
 * is "addon." plus the catalog id. The hero test strips that prefix again to get short keys.
 */
package com.zenmelix.app.ui.screens

import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.db.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeSearchRulesTest {
    /**
     * With art false the poster is null, which the hero treats as a title to skip.
     */
    private fun meta(id: String, type: String = "movie", art: Boolean = true) =
        MetaPreview(id = id, type = type, name = id, poster = if (art) "https://img.example/$id.jpg" else null)

    private fun row(catalogId: String, vararg items: MetaPreview) =
        CatalogRow("addon.$catalogId", "Addon", "https://addon.example", catalogId, "movie", catalogId, items.toList())

    @Test
    fun heroTakesRowsInTurnsSkippingRepeatsAndTitlesWithoutArt() {
        val rows = listOf(
            row("top", meta("a"), meta("b"), meta("c")),
            row("new", meta("a"), meta("x", art = false), meta("d")),
            row("series", meta("a", type = "series"), meta("e", type = "series")),
        )
        // Rows are taken in turns, one title per row per round. Round 1 gives top a, skips new a
        // as a repeat and keeps series a as a different type. Round 2 gives top b, skips new x for
        // lacking art and gives series e. Round 3 gives top c and new d.
        val picked = featuredTitles(rows)
        // "a" of the second row repeats the first row's; the series "a" is another title.
        assertEquals(listOf("top|a", "series|a", "top|b", "series|e", "top|c", "new|d"),
            picked.map { "${it.addonId.removePrefix("addon.")}|${it.meta.id}" })
        // max caps the count, taking the first picks in turn order.
        assertEquals(2, featuredTitles(rows, max = 2).size)
        assertEquals(emptyList<FeaturedTitle>(), featuredTitles(emptyList()))
    }

    @Test
    fun searchHistoryKeepsNewestFirstWithoutCaseDuplicatesAndClears() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Starts from an empty history, so the order and counts below don't depend on earlier
        // state.
        SearchHistoryRepository.clear(context)
        SearchHistoryRepository.push(context, "Dune")
        // A one-letter entry is rejected by the length rule.
        SearchHistoryRepository.push(context, "x") // too short: not kept
        SearchHistoryRepository.push(context, "Alien")
        // "  dune " is trimmed and matches "Dune" regardless of case. The old entry is dropped and
        // the new spelling goes to the front, and push returns the updated list.
        assertEquals(listOf("dune", "Alien"), SearchHistoryRepository.push(context, "  dune "))
        repeat(15) { SearchHistoryRepository.push(context, "query $it") }
        // Fifteen more pushes make 17 distinct entries, cut to 12 with the newest, "query 14",
        // first.
        assertEquals(12, SearchHistoryRepository.get(context).size)
        assertEquals("query 14", SearchHistoryRepository.get(context).first())
        // clear returns the emptied list.
        assertEquals(emptyList<String>(), SearchHistoryRepository.clear(context))
    }

    @Test
    fun continueWatchingResumesTheSavedStreamOrAnImportedPercentage() {
        val saved = PlaybackState(
            key = "https://cdn.example/ep.mp4", title = "Show S1E2", poster = null, videoId = "tt0000001:1:2",
            streamUrl = "https://cdn.example/ep.mp4", positionMs = 60_000, durationMs = 240_000,
            imdbId = "tt0000001", season = 1, episode = 2, seriesName = "Show", streamAddonId = "hd",
            streamQuality = "1080p", updatedAt = 1L, profileId = "p",
        )
        // A nonzero season and episode make the type "series". The saved stream and its addon id
        // carry over, and no percentage start is set because a real position exists.
        val req = continueWatchingRequest(saved)
        assertEquals("series", req.type)
        assertEquals("tt0000001", req.metaId)
        assertEquals("https://cdn.example/ep.mp4", req.streamUrl)
        assertEquals("hd", req.sourceId)
        assertNull(req.startAtProgressPct)
        // 60_000 / 240_000 ms gives 0.25.
        assertEquals(0.25f, continueWatchingProgress(saved))

        // The imported record has no stream, season or episode 0, and zero duration and position,
        // so only remoteProgressPct is left to give progress.
        val imported = saved.copy(
            key = "import|trakt|tt0000002", videoId = "tt0000002", streamUrl = "", season = 0, episode = 0,
            imdbId = "tt0000002", metaId = null, durationMs = 0, positionMs = 0, remoteProgressPct = 40,
        )
        val importedReq = continueWatchingRequest(imported)
        // With season and episode 0 the request falls back to "movie".
        assertEquals("movie", importedReq.type)
        assertEquals("", importedReq.streamUrl)
        // 40 percent becomes 0.4 both as the start point and as the card's progress, as the zero
        // duration gives no ratio.
        assertEquals(0.4f, importedReq.startAtProgressPct)
        assertEquals(0.4f, continueWatchingProgress(imported))
    }
}
