/*
 * Calls the screens' pure helpers directly with hand-made rows, lists and download items, and
 * checks their exact outputs. The helpers cover picking series for "Coming up", channel keys, pins
 * and recents, the zap order, grouping downloads and reading watched keys. No activity is started.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.db.WatchlistItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The plain framework Application is used, so the app's own Application class is not created.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LibraryLiveRulesTest {
    @Test
    fun comingUpScansEachFollowedSeriesOnceWithTheWatchlistPoster() {
        // "tt1" appears twice; only its first entry, the one with "addon.a", is kept. With `max =
        // 2`, "tt3" is left out.
        val followed = listOf(
            StreamRepository.FollowedSeries("tt1", "addon.a", "One"),
            StreamRepository.FollowedSeries("tt2", "", "Two"),
            StreamRepository.FollowedSeries("tt1", "", "One again"),
            StreamRepository.FollowedSeries("tt3", "", "Three"),
        )
        // The poster comes from the watchlist entry for "tt1"; "tt2" has no entry and gets a null
        // poster.
        val watchlist = listOf(WatchlistItem("addon.a|series|tt1", "addon.a", "series", "tt1", "One", "https://img.example/1.jpg", 1L))
        val picked = upcomingCandidates(followed, watchlist, max = 2)
        assertEquals(
            listOf(UpcomingCandidate("addon.a", "tt1", "One", "https://img.example/1.jpg"), UpcomingCandidate("", "tt2", "Two", null)),
            picked,
        )
    }

    @Test
    fun pinnedAndRecentChannelsFollowTheirKeysAndZappingTheRows() {
        val addon = CatalogRow("addon.tv", "TV", "https://tv.example", "News", "tv", "news",
            listOf(MetaPreview("ch1", "tv", "One"), MetaPreview("ch2", "", "Two")))
        val m3u = CatalogRow(M3U_ADDON_ID, "iptv.example", "https://iptv.example/list.m3u", "All channels", "tv", "m3u:1",
            listOf(MetaPreview("https://iptv.example/three.m3u8", "tv", "Three")))
        val rows = listOf(addon, m3u)
        // An M3U channel's key is its stream URL, as the repository drops it with its playlist.
        assertEquals("m3u|https://iptv.example/three.m3u8", channelKey(m3u, m3u.items[0]))
        // The result follows the key order; "gone|x" matches no row and is dropped.
        val picked = channelsForKeys(rows, listOf("m3u|https://iptv.example/three.m3u8", "gone|x", "addon.tv|ch1"))
        assertEquals(listOf("Three", "One"), picked.map { it.second.name })
        val zap = liveZapList(rows)
        // Channels are zapped row after row, in the rows' order.
        assertEquals(listOf("ch1", "ch2", "https://iptv.example/three.m3u8"), zap.map { it.metaId })
        // A channel without a type of its own takes its row's.
        assertEquals("tv", zap[1].type)
    }

    @Test
    fun downloadsGroupByShowAndWatchedMarksGiveTitleIds() {
        fun item(id: String, title: String, at: Long, status: String = "COMPLETED") =
            DownloadItem(id = id, url = "https://cdn.example/$id", title = title, fileName = "$id.mp4", filePath = "/d/$id.mp4", status = status, createdAt = at)
        // Expected: "Show S01E01" and "show S01E02 - Pilot" share a group named "show", newest
        // item first (b at 3, then a at 1). That group comes before "Film" (2), and "d" is absent
        // because it is not COMPLETED.
        val groups = downloadGroups(listOf(
            item("a", "Show S01E01", 1), item("b", "show S01E02 - Pilot", 3), item("c", "Film", 2),
            item("d", "Other S01E01", 9, status = "DOWNLOADING"),
        ))
        assertEquals(listOf("show" to listOf("b", "a"), "Film" to listOf("c")), groups.map { it.name to it.items.map { i -> i.id } })
        // "m|tt1" and "e|tt2|1|3" give their second field; the "x" entry gives null.
        assertEquals(listOf("tt1", "tt2", null), listOf("m|tt1", "e|tt2|1|3", "x|tt3").map(::watchedTitleId))
    }
}
