/*
 * Checks the strings Routes builds: a detail route splits on '/' into "detail" and three segments
 * that Routes.dec turns back into the addon URL, type and id. An actor route carries an encoded
 * name only when the name isn't blank.
 */
package com.zenmelix.app.ui.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RoutesTest {
    @Test
    fun detailSegmentsRoundTripThroughUrlSafeBase64() {
        val route = Routes.detail("https://addon.example/manifest.json", "series", "tt0000001:1:2")
        val segments = route.split("/")
        // Four parts prove that no encoded segment holds a '/' of its own, even with the slashes
        // in the URL.
        assertEquals(4, segments.size)
        assertEquals("detail", segments[0])
        segments.drop(1).forEach { assertFalse(it.contains('=') || it.contains('+')) }
        assertEquals("https://addon.example/manifest.json", Routes.dec(segments[1]))
        assertEquals("series", Routes.dec(segments[2]))
        assertEquals("tt0000001:1:2", Routes.dec(segments[3]))
    }

    @Test
    fun actorRouteLeavesOutABlankName() {
        assertEquals("actor/42", Routes.actor(42, " "))
        assertEquals("Ann Lee", Routes.dec(Routes.actor(42, "Ann Lee").substringAfter("?name=")))
    }
}
