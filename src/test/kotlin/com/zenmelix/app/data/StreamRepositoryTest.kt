package com.zenmelix.app.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.InstalledAddon
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The repository against the stand-in addon servers: installing addons by URL, the Home catalog
 * rows, a series' meta with its episodes, and the merged stream list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase
    private lateinit var repo: StreamRepository

    companion object {
        const val PMETA = "https://meta.mediadoor.example/manifest.json"
        const val PLAVIOHD = "https://hd.mediaaddon.example/manifest.json"
        const val HDHUB = "https://hdhub.thevolecitor.qzz.io/manifest.json"
        const val EXAMPLE = "https://addon.example/manifest.json"
    }

    @Before
    fun open() {
        // Started here rather than in @BeforeClass, so its TLS runs on the sandbox's provider.
        standin.StandInServer.start()
        db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        repo = StreamRepository(db, StremioApi(), SettingsStore(app))
    }

    @After
    fun close() {
        repo.shutdown()
        db.close()
    }

    @Test
    fun installsAnAddonFromItsUrlAndRejectsBadOnes() = runBlocking {
        // A stremio:// link reads as https://, and the stored base drops /manifest.json.
        val added = repo.addAddonFromUrl("stremio://addon.example/manifest.json").getOrThrow()
        assertEquals("org.example.standin", added.id)
        assertEquals("https://addon.example", added.baseUrl)
        assertTrue(added.hasCatalog && added.hasMeta && added.hasStream && added.hasSubtitles)
        assertEquals(listOf("movie", "series", "tv"), added.types.split(","))

        assertTrue(repo.addAddonFromUrl("not an addon link").isFailure)
        // A host that answers, but with no manifest.
        assertTrue(repo.addAddonFromUrl("https://meta.streamhub.example/manifest.json").isFailure)
        // A host that does not exist.
        assertTrue(repo.addAddonFromUrl("https://nowhere.invalid/manifest.json").isFailure)
        assertEquals(listOf("org.example.standin"), db.addonDao().getAll().map { it.id })

        // Re-adding keeps the user's choices and the list position.
        repo.addAddonFromUrl(PMETA).getOrThrow()
        repo.setAddonStarred("org.example.standin", true)
        repo.setAddonEnabled("org.example.standin", false)
        val again = repo.addAddonFromUrl(EXAMPLE).getOrThrow()
        assertTrue(again.starred)
        assertFalse(again.enabled)
        assertEquals(listOf("org.example.standin", "community.plaviometa"), db.addonDao().getAll().map { it.id })
    }

    @Test
    fun loadsTheHomeRowsFromTheMetaProvider() = runBlocking {
        repo.addAddonFromUrl(EXAMPLE).getOrThrow()
        repo.addAddonFromUrl(PMETA).getOrThrow()

        val rows = repo.refreshCatalogRows()
        // Home rows come from one provider: PlavioMeta ranks ahead of the other addon.
        assertEquals(setOf("community.plaviometa"), rows.map { it.addonId }.toSet())
        assertEquals(
            setOf("movie|pmeta.popular", "series|pmeta.popular", "movie|pmeta.top"),
            rows.map { "${it.type}|${it.catalogId}" }.toSet(),
        )
        assertTrue(rows.all { it.items.isNotEmpty() && it.items.all { m -> m.type == it.type } })
        assertTrue(rows.first { it.type == "series" }.items.any { it.id == "tt9100005" })

        // The rows were cached: the offline read gives the same rows, and search sees their titles.
        assertTrue(repo.isCatalogCacheFresh())
        assertEquals(rows.map { it.catalogId to it.items.map { m -> m.id } }.toSet(),
            repo.loadCatalogRowsCached().map { it.catalogId to it.items.map { m -> m.id } }.toSet())
        assertEquals(listOf("tt9100005"), repo.search("northline").map { it.meta.id })
        // The full search adds the search door's hits to the cached titles, the series ranked first.
        assertEquals("tt9100005", repo.searchAll("northline").first().meta.id)

        // Live channels come from the other addon's tv catalog.
        val tv = repo.loadTvRows()
        assertEquals(listOf("org.example.standin|example.channels"), tv.map { "${it.addonId}|${it.catalogId}" })
        assertTrue(tv.single().items.any { it.id == "zmx:ch1" })
    }

    @Test
    fun getsASeriesWithItsEpisodes() = runBlocking {
        repo.addAddonFromUrl(PMETA).getOrThrow()
        repo.addAddonFromUrl(EXAMPLE).getOrThrow()

        val meta = repo.getMetaFromAny(null, "series", "tt9100005", requireVideos = true)
        assertNotNull(meta)
        assertEquals("Northline", meta!!.name)
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), meta.videos.map { it.season to it.episode })
        assertEquals("Departure", meta.videos.first().title)
        assertTrue(meta.genres.contains("Crime"))

        // The meta is cached, so it is read back without asking the addons.
        val row = db.metaCacheDao().get("series", "tt9100005")
        assertNotNull(row)
        assertEquals(meta.videos, repo.decodeMetaCacheRow(row!!)?.videos)
    }

    @Test
    fun mergesStreamsFromEveryAddonDedupedAndRanked() = runBlocking {
        repo.addAddonFromUrl(PLAVIOHD).getOrThrow()
        repo.addAddonFromUrl(HDHUB).getOrThrow()
        repo.addAddonFromUrl(EXAMPLE).getOrThrow()
        // A second copy of PlavioHD under its other host answers the same streams.
        db.addonDao().upsert(
            InstalledAddon(
                id = "community.plaviohd.mirror", name = "PlavioHD mirror", version = "1.0.0", description = "",
                baseUrl = "https://hd.mediadoor.example", types = "movie,series", resources = "stream",
                sortOrder = 3, addedAt = System.currentTimeMillis(),
            ),
        )
        repo.setAddonStarred("org.example.standin", true)

        val results = repo.streamResultsFlow("movie", "tt9100001", preferredAddonId = "community.hdhub").toList()
        val settled = results.last()
        val urls = settled.streams.map { it.url }
        // Seven rows came in, the mirror's two were the same streams: five remain.
        assertEquals(5, urls.size)
        assertEquals(urls.size, urls.toSet().size)
        // Starred addon first, then the preferred addon, then by source.
        assertEquals("org.example.standin", settled.streams[0].sourceId)
        assertEquals(listOf("community.hdhub", "community.hdhub"), settled.streams.subList(1, 3).map { it.sourceId })
        assertTrue(settled.streams.subList(3, 5).all { it.sourceId!!.startsWith("community.plaviohd") })
        // The example addon's URL carried its header after a '|'.
        assertEquals(mapOf("User-Agent" to "ExampleAddon/1.0"), settled.streams[0].headers)
        assertTrue(settled.streams[0].url.endsWith("-example.mp4"))
        // The torrent row keeps its hash, and a title with no streams gives an empty result.
        assertTrue(settled.streams.any { it.url.startsWith("infohash:") && it.infoHash != null })
        assertTrue(repo.streamResultsFlow("movie", "tt0000000").toList().last().streams.isEmpty())

        // A second request answers from the cache first, then settles the same way.
        val again = repo.streamResultsFlow("movie", "tt9100001", preferredAddonId = "community.hdhub").toList()
        assertEquals(urls, again.first().streams.map { it.url })
        assertEquals(urls.toSet(), again.last().streams.map { it.url }.toSet())
    }
}
