/*
 * Checks detail-screen rules directly, with no UI. It covers how season numbers and each season's
 * episodes are taken from a flat video list, how repeated cast entries collapse and initials are
 * formed, and how a detail route carries an empty addon id. Each test builds a small input by hand
 * and compares exact lists, so any change in ordering or in the repeat key fails an equality.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CastMember
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.nav.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DetailRulesTest {

    @Test
    fun seasonsAreListedOnceLowestFirstAndEpisodesKeepEpisodeOrder() {
        // The videos arrive unsorted and include a season 0 and two episodes that share season 1
        // episode 1. The expected lists therefore show sorting, distinct seasons, and that equal
        // keys keep their input order ("e1" before "e1b").
        val videos = listOf(
            Video("e3", "C", season = 2, episode = 1),
            Video("e2", "B", season = 1, episode = 2),
            Video("s1", "Special", season = 0, episode = 1),
            Video("e1", "A", season = 1, episode = 1),
            Video("e1b", "A2", season = 1, episode = 1),
        )
        assertEquals(listOf(0, 1, 2), seasonNumbers(videos))
        assertEquals(listOf("e1", "e1b", "e2"), episodesOfSeason(videos, 1).map { it.id })
        // A null season gives an empty list, not every episode.
        assertEquals(emptyList<Video>(), episodesOfSeason(videos, null))
    }

    @Test
    fun castRepeatsAreDroppedAndInitialsStandInForMissingPhotos() {
        // Two entries share id 7, and two names differ only by case and surrounding spaces. The
        // two expected names show that both pairs count as repeats and that the first entry's name
        // is kept.
        val cast = listOf(
            CastMember(id = 7, name = "Ann Lee"),
            CastMember(id = 7, name = "Ann Lee", character = "Twin"),
            CastMember(name = "Bo"),
            CastMember(name = " bo "),
        )
        assertEquals(listOf("Ann Lee", "Bo"), dedupeCastMembers(cast).map { it.name })
        // "ann  van lee" gives "AL": upper-cased letters of the first and last words, with the
        // middle word and the double space skipped. One word gives one letter, and a blank name
        // gives "?".
        assertEquals("AL", actorInitials("ann  van lee"))
        assertEquals("C", actorInitials("Cher"))
        assertEquals("?", actorInitials("  "))
    }

    @Test
    fun aDetailRouteWithoutAddonKeepsFourSegmentsAndDecodesToAnEmptyAddon() {
        val route = Routes.detail("", "series", "tt0000001")
        val segments = route.split("/")
        // The segments are "detail" plus three encoded parts, so the empty addon id still has a
        // segment of its own.
        assertEquals(4, segments.size)
        // No segment is empty, so "detail/{addonId}/{type}/{metaId}" can match it.
        assertTrue(segments.none { it.isEmpty() })
        assertEquals(listOf("", "series", "tt0000001"), segments.drop(1).map { Routes.dec(it) })
        // A non-empty addon id is encoded as before.
        assertEquals(listOf("addon.one", "movie", "tt2"), Routes.detail("addon.one", "movie", "tt2").split("/").drop(1).map { Routes.dec(it) })
    }
}
