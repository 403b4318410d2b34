/*
 * Tests M3uParser on a small playlist written to a temporary file. It covers fetch over HTTP from
 * a local JDK HttpServer, including a 404, and parse on text that is or isn't a playlist. It also
 * covers comparisonKey on different spellings of one URL. The playlist mixes attribute lines,
 * option lines, group lines and a bare URL, so one fetch covers how each entry gets its name, logo
 * and group.
 */
package com.zenmelix.app.data

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class M3uParserTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val playlist = """
        #EXTM3U x-tvg-url="http://epg.example/guide.xml"
        #EXTINF:-1 tvg-id="one" tvg-logo="http://img.example/one.png" group-title="News, World",One News, Live
        http://tv.example/one.m3u8
        #EXTINF:-1 tvg-name="Two",
        #EXTVLCOPT:http-user-agent=Test
        http://tv.example/two.m3u8
        #EXTGRP:Sport
        #EXTINF:0,Three
        http://tv.example/three.ts
        http://tv.example/bare/four.ts
    """.trimIndent()

    private fun writePlaylist(): File = tmp.newFile("list.m3u").apply { writeText(playlist) }

    @Test
    fun fetchReadsNamesLogosAndGroups() {
        val file = writePlaylist()
        // Port 0 lets the system pick a free port, which is read back from server.address for the
        // base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/list.m3u") { ex ->
            val bytes = file.readBytes()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // A length of -1 sends the 404 with no body.
        server.createContext("/missing.m3u") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val channels = runBlocking { M3uParser.fetch("$base/list.m3u") }.getOrThrow()
            // Expected entries: the display name after the attributes keeps its comma, an empty
            // name falls back to tvg-name, #EXTGRP gives Three its group, #EXTVLCOPT adds nothing,
            // and a bare URL is named by its last path segment.
            assertEquals(
                listOf(
                    M3uChannel("One News, Live", "http://tv.example/one.m3u8", "http://img.example/one.png", "News, World"),
                    M3uChannel("Two", "http://tv.example/two.m3u8", null, null),
                    M3uChannel("Three", "http://tv.example/three.ts", null, "Sport"),
                    M3uChannel("four.ts", "http://tv.example/bare/four.ts", null, null),
                ),
                channels,
            )
            val failed = runBlocking { M3uParser.fetch("$base/missing.m3u") }
            // The failure carries the status code in its message.
            assertTrue(failed.exceptionOrNull()?.message.orEmpty().contains("404"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun textThatIsNoPlaylistIsRefused() {
        val html = tmp.newFile("page.html").apply { writeText("<html><body>http://x.example/a</body></html>") }
        // HTML containing a URL is not a playlist and fails, while a header with no entries parses
        // to an empty list.
        assertTrue(runCatching { M3uParser.parse(html.readText()) }.isFailure)
        assertEquals(emptyList<M3uChannel>(), M3uParser.parse("#EXTM3U\n"))
    }

    @Test
    fun comparisonKeyTreatsSpellingsOfOneUrlAlike() {
        val key = M3uParser.comparisonKey("http://example.com/list.m3u")
        // Surrounding spaces, scheme and host case, the default port 80, the trailing slash and
        // the fragment don't change the key; a query or a different scheme does.
        assertEquals(key, M3uParser.comparisonKey("  HTTP://Example.COM:80/list.m3u/#top "))
        assertNotEquals(key, M3uParser.comparisonKey("http://example.com/list.m3u?user=2"))
        assertNotEquals(key, M3uParser.comparisonKey("https://example.com/list.m3u"))
    }
}
