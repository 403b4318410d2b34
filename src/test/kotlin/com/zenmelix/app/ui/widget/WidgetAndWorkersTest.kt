package com.zenmelix.app.ui.widget

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.widget.RemoteViews
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.notifications.EpisodeNotifications
import com.zenmelix.app.data.notifications.MovieNotifications
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The widget, the new-episode / new-movie workers and their notifications, and the TV addon setup. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WidgetAndWorkersTest {
    private val app: PulseApp = ApplicationProvider.getApplicationContext()

    init {
        TestHost.start()
        // The device's UI mode follows the test's qualifiers (Robolectric's UiModeManager doesn't).
        shadowOf(app.getSystemService(android.app.UiModeManager::class.java))
            .setCurrentModeType(app.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        standin.StandInServer.reloadCatalog()
        // The rule knows its activity by the intent it was started with: give that one back.
        launchIntent?.let { compose.activity.intent = it }
    }

    @Test
    fun widgetListsInProgressTitlesAndItsTileOpensTheTitle() {
        compose.awaitText("Blue Harbor", 60_000)
        val dao = app.database.playbackDao()
        fun row(key: String, title: String, videoId: String, pos: Long, at: Long, season: Int = 0, episode: Int = 0) =
            PlaybackState(key = key, title = title, poster = null, videoId = videoId, streamUrl = "https://media.zenmelix.example/v/x.mp4",
                positionMs = pos, durationMs = 100_000, season = season, episode = episode, metaId = videoId.substringBefore(':'),
                seriesName = if (season > 0) "Northline" else null, episodeTitle = if (season > 0) "Whiteout" else null, updatedAt = at)
        runBlocking {
            dao.upsert(row("a", "Northline S1E3", "tt9100005:1:3", 40_000, 30, 1, 3))
            dao.upsert(row("b", "Northline S1E2", "tt9100005:1:2", 50_000, 20, 1, 2)) // older episode of the same series
            dao.upsert(row("c", "Iron Meadow", "tt9100002", 30_000, 10))
            dao.upsert(row("d", "Blue Harbor", "tt9100001", 99_000, 40)) // finished
            dao.upsert(row("e", "Paper Lanterns", "tt9100004", 0, 50)) // not started
        }
        // The service the widget's grid is bound to, as the launcher binds it.
        val factory = Robolectric.buildService(CwWidgetService::class.java).create().get().onGetViewFactory(Intent())
        factory.onDataSetChanged()
        assertEquals(2, factory.count)
        val tile = factory.getViewAt(0)
        val view = tile.apply(app, null)
        assertEquals("Northline", view.findViewById<android.widget.TextView>(com.zenmelix.app.R.id.widget_item_title)!!.text.toString())
        assertEquals("S1 · E3 — Whiteout", view.findViewById<android.widget.TextView>(com.zenmelix.app.R.id.widget_item_sub)!!.text.toString())

        // The tile's fill-in completes the widget's template: a VIEW intent to MainActivity.
        deliver(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(fillIn(tile).data))
        compose.awaitText("night trains", 30_000)
    }

    @Test
    fun workersPostNewEpisodeAndReleasedMovieNotificationsThatOpenTheTitle() {
        compose.awaitText("Blue Harbor", 60_000)
        // Follow the series with the detail screen's bell (reached by its title link), the movie on the watchlist.
        deliver(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("zenmelix://title/series/tt9100005")))
        compose.awaitText("night trains", 30_000)
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Notify me of new episodes").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Notify me of new episodes").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Notifications on").fetchSemanticsNodes().isNotEmpty() }
        standin.StandInServer.setReleaseDate("tt9100002", LocalDate.now().plusDays(30).toString())
        runBlocking { app.repository.toggleWatchlist("", "movie", "tt9100002", "Iron Meadow", null) }

        // First runs record a baseline and post nothing.
        runWorker(EpisodeNotifications.WORK_NAME) { "ep_|tt9100005" in prefs("pulse_episode_tracker") }
        runWorker(MovieNotifications.WORK_NAME) { "date_tt9100002" in prefs("movie_release_tracker") }
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(emptyList<String>(), nm.activeNotifications.map { it.notification.channelId }.filter { it != "downloads" })

        // The series gains an episode out today; the movie comes out today.
        standin.StandInServer.airEpisode("tt9100005", "Night Ferry")
        standin.StandInServer.setReleaseDate("tt9100002", LocalDate.now().toString())
        // Days later: the cached metas the workers read (kept 1 day for series, 7 for movies) are gone.
        runBlocking { app.database.metaCacheDao().clearAll() }
        runWorker(EpisodeNotifications.WORK_NAME) { nm.activeNotifications.any { it.notification.channelId == EpisodeNotifications.CHANNEL_ID } }
        runWorker(MovieNotifications.WORK_NAME) { nm.activeNotifications.any { it.notification.channelId == MovieNotifications.CHANNEL_ID } }
        val episode = awaitNotification(nm, EpisodeNotifications.CHANNEL_ID)
        assertEquals("Northline", episode.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        val movie = awaitNotification(nm, MovieNotifications.CHANNEL_ID)
        assertEquals("Iron Meadow", movie.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())

        // Tapping each opens its title.
        deliver(shadowOf(movie.contentIntent).savedIntent)
        compose.awaitText("wind turbines", 30_000)
        deliver(shadowOf(episode.contentIntent).savedIntent)
        compose.awaitText("night trains", 30_000)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    fun tvAddonSetupPairsAndAddsAnAddonSentFromAPhone() {
        // The pairing server serves the TV's LAN address: the test JVM's own network namespace
        // (stubs/netns/bin/java) has one on its loopback interface.
        compose.awaitText("Popular Movies", 60_000)
        runCatching { compose.awaitText("Later", 10_000) }.onSuccess { tap("Later") }
        // On the TV: the rail's Settings, then Addons & Integrations → Addons → the TV setup.
        for (step in listOf("Settings", "Addons & Integrations", "Addons", "Add addons from your phone")) tap(step)
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Scan to add addons from your phone").fetchSemanticsNodes().isNotEmpty() }
        val shown = compose.onAllNodes(hasText("/pair?code=", substring = true)).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()
        val (host, port, code) = Regex("http://([\\d.]+):(\\d+)/pair\\?code=(\\d{6})").find(shown)!!.destructured
        // Only to this namespace's own loopback interface.
        assertEquals(true, NetworkInterface.getByName("lo").inetAddresses.toList().any { it.hostAddress == host })
        val base = "http://$host:$port"
        val before = runBlocking { app.database.addonDao().getAll() }.size

        assertEquals(403, post(base, if (code == "123456") "654321" else "123456"))
        assertEquals(before, runBlocking { app.database.addonDao().getAll() }.size)
        assertEquals(200, post(base, code))
        compose.awaitText("Added: Example Addon", 30_000)
        assertEquals(before + 1, runBlocking { app.database.addonDao().getAll() }.size)
    }

    // ------------------------------------------------------------------ helpers

    private fun tap(text: String) {
        val node = hasText(text) and hasClickAction()
        compose.waitUntil(20_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node)[0].performClick()
    }

    /** The phone's form post to the pairing server (inside the test JVM's own namespace). */
    private fun post(base: String, code: String): Int {
        val conn = URL("$base/add").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val body = "code=$code&urls=" + URLEncoder.encode("https://addon.example/manifest.json", "UTF-8")
        conn.outputStream.use { it.write(body.toByteArray()) }
        return conn.responseCode.also { conn.disconnect() }
    }

    /** WorkManager's test driver runs the periodic job MainActivity scheduled, once; [done] tells it ran. */
    private fun runWorker(name: String, done: () -> Boolean) {
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        driver.setAllConstraintsMet(id)
        driver.setPeriodDelayMet(id)
        compose.waitUntil(30_000, done)
    }

    private fun prefs(name: String) = app.getSharedPreferences(name, android.content.Context.MODE_PRIVATE).all.keys

    private fun awaitNotification(nm: NotificationManager, channel: String): android.app.Notification {
        compose.waitUntil(30_000) { nm.activeNotifications.any { it.notification.channelId == channel } }
        return nm.activeNotifications.single { it.notification.channelId == channel }.notification
    }

    /** A link or notification reaches the running (singleTask) activity as a new intent. */
    private var launchIntent: Intent? = null

    private fun deliver(intent: Intent) = compose.runOnUiThread {
        if (launchIntent == null) launchIntent = compose.activity.intent
        ReflectionHelpers.callInstanceMethod<Unit>(
            compose.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent),
        )
    }

    /** The fill-in intent a collection tile carries (RemoteViews keeps it in its click response). */
    private fun fillIn(tile: RemoteViews): Intent {
        val actions = ReflectionHelpers.getField<List<Any>>(tile, "mActions")
        val response = actions.single { it.javaClass.simpleName == "SetOnClickResponse" }
        return ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(response, "mResponse"), "mFillIntent")
    }
}
