/*
 * Drives the settings screens end to end under Robolectric, always entering from the home screen
 * through the Settings control as a user would. Each test then checks that a change lands where
 * other code reads it: the settings store, WorkManager's unique work, the profile table, the
 * pixels drawn, or the player. Both classes follow the same order. TestHost.start() runs first, a
 * compose rule launches MainActivity, and helpers wait for a text before every tap. Assertions
 * poll with waitUntil because the screens write asynchronously. The second class runs compose
 * effects on a StandardTestDispatcher, so it steps the main looper and the compose clock by hand
 * and dismisses start-up dialogs again while it waits.
 */
package com.zenmelix.app.ui.screens

import android.content.Intent
import android.os.Process
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackBridge
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.Role
import android.graphics.Bitmap
import android.os.Handler
import android.view.PixelCopy
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isSelected
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.zenmelix.app.data.ProfilesManager
import com.zenmelix.app.data.db.CurrentProfile
import com.zenmelix.app.ui.theme.AccentTheme
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowProcess
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.click
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenmelix.app.MainActivity
import com.zenmelix.app.PulseApp
import com.zenmelix.app.TestHost
import com.zenmelix.app.awaitText
import com.zenmelix.app.openSearchResult
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.notifications.EpisodeNotifications
import com.zenmelix.app.data.notifications.MovieNotifications
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings hub and its screens, each reached from the app's start as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1200dp-xhdpi")
class SettingsJobsTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * the rule below is built.
     */
    init { TestHost.start() }

    /**
     * The annotation targets the getter because JUnit reads rules from public members, and a
     * Kotlin property's backing field is private.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the application context is looked up on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<PulseApp>()
    /** The store as the next reader sees it: what the screen wrote has persisted. */
    private val stored get() = SettingsStore(app)

    /**
     * Matches visible text or a content description, so an icon-only control can be found by the
     * same word as a labelled one.
     */
    private fun any(text: String) = hasText(text) or hasContentDescription(text)
    /**
     * Clicks the first match in tree order.
     */
    private fun tap(text: String) = compose.onAllNodes(any(text)).onFirst().performClick()
    /**
     * Waits up to 60 s for home's "Blue Harbor" so the Settings control exists before the tap. The
     * hub counts as open once its search placeholder shows.
     */
    private fun settings() {
        compose.awaitText("Blue Harbor", 60_000)
        tap("Settings")
        compose.awaitText("Search settings")
    }
    /**
     * fold is the hub's section header, row is the entry under it, and shows is a text found only
     * on the target screen. A section and its row can share a name, as "Notifications" does, so
     * the row is taken with onLast after tap() has hit the header with onFirst.
     */
    private fun open(fold: String, row: String, shows: String) {
        settings()
        tap(fold)
        compose.awaitText(row)
        compose.onAllNodes(hasText(row)).onLast().performClick()
        compose.awaitText(shows)
    }
    /**
     * Reads the stored value, taps the title, then polls for up to 5 s until a fresh read differs.
     * Only a change is required, not a direction, so the check holds whatever default the setting
     * starts with.
     */
    private fun toggle(title: String, read: () -> Boolean) {
        val before = read()
        tap(title)
        compose.waitUntil(5_000) { read() != before }
    }

    @Test
    fun hubSearchNarrowsTheRowsAndOpensAMatch() {
        settings()
        // "sdh" is no entry's title, so finding "Playback & Subs" shows the search also matches
        // hidden keywords, and Notifications must drop out completely.
        compose.onNode(hasSetTextAction()).performTextInput("sdh")
        compose.awaitText("Playback & Subs")
        assertTrue(compose.onAllNodes(hasText("Notifications")).fetchSemanticsNodes().isEmpty())
        // Replacement overwrites the query instead of appending to it. "wifi" matches nothing, and
        // the empty state quotes the query back.
        compose.onNode(hasSetTextAction()).performTextReplacement("wifi")
        compose.awaitText("No settings match \"wifi\"")
        compose.onNode(hasSetTextAction()).performTextReplacement("captions")
        // The query "captions" is not in the row's title, so this tap reaches Subtitles only
        // through its keywords.
        tap("Subtitles")
        compose.awaitText("Prefer SDH subtitles")
    }

    @Test
    fun playbackToggleIsReadBack() {
        open("Playback & Subs", "Playback", "Keep screen on")
        toggle("Keep screen on") { stored.keepScreenOn }
    }

    @Test
    fun streamsToggleIsReadBack() {
        open("Playback & Subs", "Streams", "Badge style")
        // The row lies below the visible part of the Streams screen, so the first scrollable
        // container is scrolled to it before the toggle taps it.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Autoplay by rule"))
        toggle("Autoplay by rule") { stored.streamAutoplay }
    }

    @Test
    fun subtitleToggleIsReadBack() {
        open("Playback & Subs", "Subtitles", "Prefer SDH subtitles")
        toggle("Prefer SDH subtitles") { stored.subtitlePreferSdh }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun appearanceThemeAndAccentChangeThePaletteDrawn() {
        // Waits for "True Black" so the theme choices are on screen before the radio is looked up.
        open("Appearance", "Theme", "True Black")
        // What the screen draws with: the picked theme's radio dot is in the palette's accent.
        val radio = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton) and isSelected()
        // Copies the whole window into an ARGB bitmap and samples the pixel at the centre of the
        // selected radio button. The NATIVE graphics mode is what makes the window draw real
        // pixels.
        fun dot(): Color {
            val window = compose.activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            // The copy's completion goes through a main-looper handler, so the idle on the next
            // line runs it before the bitmap is read.
            PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            val at = compose.onNode(radio).fetchSemanticsNode().boundsInWindow.center
            return Color(bitmap.getPixel(at.x.toInt(), at.y.toInt()))
        }
        // Before any change, the selected dot draws in WHITE's primary colour.
        assertEquals(AccentTheme.WHITE.primary, dot())
        tap("True Black")
        // The theme is stored by name, so polling the store confirms the tap before the accent is
        // changed.
        compose.waitUntil(5_000) { stored.appTheme == "TRUE_BLACK" }
        // The swatch is the circle above its name.
        compose.onAllNodes(hasText("Crimson")).onFirst().performTouchInput { click(Offset(centerX, -24.dp.toPx())) }
        compose.waitUntil(5_000) { stored.accentName == "CRIMSON" }
        // The store write comes before the redraw, so the test waits for recomposition with the
        // new palette before sampling again.
        compose.waitForIdle()
        assertEquals(AccentTheme.CRIMSON.primary, dot())
    }

    @Test
    fun notificationTogglesScheduleAndCancelTheirWorkers() {
        open("Notifications", "Notifications", "New episodes")
        // get() blocks on WorkManager's future, and lastOrNull gives null while the name has no
        // work at all.
        fun state(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().lastOrNull()?.state
        for ((title, work) in listOf("New episodes" to EpisodeNotifications.WORK_NAME, "New movie releases" to MovieNotifications.WORK_NAME)) {
            // The starting state depends on the stored default, so the test taps only when the
            // work is not already enqueued. Each worker then starts at ENQUEUED, goes to CANCELLED
            // when switched off, and returns to ENQUEUED when switched on again.
            if (state(work) != WorkInfo.State.ENQUEUED) tap(title)
            compose.waitUntil(5_000) { state(work) == WorkInfo.State.ENQUEUED }
            tap(title)
            compose.waitUntil(5_000) { state(work) == WorkInfo.State.CANCELLED }
            tap(title)
            compose.waitUntil(5_000) { state(work) == WorkInfo.State.ENQUEUED }
        }
    }

    @Test
    fun profilesCreateEditMakeDefaultAndDelete() {
        settings()
        // On a fresh install the account row reads "Not signed in", and the Profiles entry lies
        // behind it.
        tap("Not signed in")
        compose.awaitText("Profiles")
        tap("Profiles")
        compose.awaitText("Add profile")
        val dao = app.database.profileDao()
        // Avatars are the clickable nodes inside an index-scrollable list within the dialog. The
        // positions 5, 6 and 7 are taken to follow the order of ProfileAvatars.KEYS, which the
        // assertion on KEYS[6] checks.
        val avatars = hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()) and hasAnyAncestor(isDialog())
        fun dialog(name: String, avatar: Int) {
            // SetText replaces the field's content in one step. The dialog's field is the last
            // text field in the tree.
            compose.onAllNodes(hasSetTextAction()).onLast().performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(name)) }
            compose.onAllNodes(avatars)[avatar].performClick()
            tap("Save")
            // Waiting for the saved name shows the dialog closed and the list now holds the
            // profile.
            compose.awaitText(name)
        }
        tap("Add profile")
        dialog("Kids", 5)
        // The last Edit belongs to the card added just before.
        compose.onAllNodes(hasContentDescription("Edit")).onLast().performClick()
        dialog("Kiddos", 6)
        // Assumes getAll lists the newest profile last.
        val kid = runBlocking { dao.getAll() }.last()
        assertEquals("Kiddos" to ProfileAvatars.KEYS[6], kid.name to kid.avatarKey)
        // Both sides must change: the profile row's isDefault flag and the store's default id.
        tap("Make default")
        compose.waitUntil(5_000) { runBlocking { dao.getById(kid.id) }?.isDefault == true }
        assertEquals(kid.id, stored.getDefaultProfileId())
        tap("Add profile")
        dialog("Guest", 7)
        compose.onAllNodes(hasContentDescription("Delete")).onLast().performClick()
        // The confirm button is also named "Delete", so the dialog ancestor separates it from the
        // card icons.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(5_000) { runBlocking { dao.getAll() }.none { it.name == "Guest" } }
    }

    @Test
    fun switchingToAProfileRestartsTheAppIntoIt() {
        // Creates the profile through ProfilesManager instead of the UI, so the test starts at the
        // switch itself.
        val kid = runBlocking { ProfilesManager(app.database, app.settings).create("Kids", ProfileAvatars.KEYS[3]) }
        fun profiles() {
            settings()
            tap("Not signed in")
            compose.awaitText("Profiles")
            tap("Profiles")
            compose.awaitText("Kids")
        }
        profiles()
        // A tap on the name (the card's middle is its star).
        compose.onNode(hasText("Kids") and hasClickAction()).performTouchInput { click(Offset(width / 4f, centerY)) }
        // The profile is queued for the next start, the app relaunches itself in a fresh task and ends its process.
        compose.waitUntil(5_000) { ShadowProcess.wasKilled(Process.myPid()) }
        // The switch is only queued: the pending id is in the store, and the profile is not yet
        // current.
        assertEquals(kid.id, stored.getPendingSwitchProfileId())
        // Robolectric records started activities, and this pops the relaunch intent the app sent.
        val relaunch = shadowOf(app).nextStartedActivity
        // Masking with FLAG_ACTIVITY_CLEAR_TASK gives the flag itself when it is set and 0
        // otherwise, so both the target class and the flag are checked in one assertion.
        assertEquals(MainActivity::class.java.name to Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.component?.className to (relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK))
        // The new process: the old task is gone, the app starts again and opens the relaunched activity.
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        CurrentProfile.id = "profile_default" // what a fresh process holds
        // Running onCreate again runs the app's start logic, which must apply the queued profile.
        app.onCreate()
        // Launching with the recorded intent replays exactly what the relaunch asked for.
        ActivityScenario.launch<MainActivity>(relaunch)
        profiles()
        compose.onNode(hasText("Kids") and hasText("In use")).assertExists()
        // After the start, the current profile is the kid's and the queued switch has been
        // cleared.
        assertEquals(kid.id to "", CurrentProfile.id to stored.getPendingSwitchProfileId())
    }
}

/** A subtitle and a streams setting changed on screen, read where the title plays. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsReadByThePlayerTest {
    /**
     * Must run before the rule below is created, for the same declaration-order reason as the
     * first class.
     */
    init { TestHost.start() }

    /**
     * Compose effects run on a test dispatcher here, so time moves only as the test advances the
     * clocks. This is why the helpers below drag by hand and step the looper and the clock
     * themselves.
     */
    @get:Rule
    val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    /**
     * The app's own store instance, as the player reads it.
     */
    private val settings get() = ApplicationProvider.getApplicationContext<PulseApp>().settings
    /**
     * Searches the unmerged tree and matches text as a substring, so a label inside a merged
     * button is found on its own node.
     */
    private fun nodes(text: String) = compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text), true)
    private fun click(text: String) = nodes(text)[0].performClick()
    /**
     * Goes through the activity's back dispatcher, as a system back press would.
     */
    private fun back() = compose.activity.onBackPressedDispatcher.onBackPressed()
    /** Swipes [list] up until [text] shows whole in it (performScrollToNode never returned under this dispatcher). */
    private fun scrollTo(text: String, list: SemanticsMatcher = hasScrollToNodeAction()) {
        // The first scrollable node that matches list, and its bounds in the root act as the
        // viewport.
        val box = compose.onAllNodes(list).onFirst()
        val view = box.fetchSemanticsNode().boundsInRoot
        // At most 40 drags. Each one moves the content up by half the box's height, from a quarter
        // below the centre to a quarter above it.
        repeat(40) {
            val at = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().firstOrNull()?.boundsInRoot
            // Both edges must lie inside the viewport, so a row cut off at the edge gets another
            // swipe.
            if (at != null && at.top >= view.top && at.bottom <= view.bottom) return
            // A drag that stops before it lifts, so no fling goes on under the next tap.
            box.performTouchInput { down(Offset(centerX, centerY + height / 4)); moveTo(Offset(centerX, centerY - height / 4)); advanceEventTime(300); up() }
        }
    }

    /** The update prompt and the announcement the app shows at start. */
    private fun dismissPrompts() = listOf("Later", "Got it").map { hasText(it) and hasAnyAncestor(isDialog()) }
        .forEach { if (compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty()) compose.onAllNodes(it).onFirst().performClick() }

    /** Runs the player's clock (the looper's) until [cond] holds for the player on screen. */
    private fun runUntil(cond: (ExoPlayer) -> Boolean) {
        // Each of up to 400 rounds advances 250 ms of looper and compose time, about 100 s of
        // simulated time in all.
        repeat(400) {
            compose.waitForIdle()
            // Prompts can appear at any point while playback starts, so each round closes them
            // again.
            dismissPrompts()
            // False while no player exists, and true only once cond holds.
            if (PlaybackBridge.player?.let(cond) == true) return
            // A short real-time pause, so work off the main thread can progress between clock
            // steps.
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            compose.mainClock.advanceTimeBy(250)
        }
        // The failure names the media URI the player had, to show what it actually loaded.
        throw AssertionError("player: ${PlaybackBridge.player?.currentMediaItem?.localConfiguration?.uri}")
    }

    /** Home -> Settings -> (search) [screen]; then [change] and back home -> Blue Harbor's page. */
    private fun changeThenOpenTitle(screen: String, shows: String, change: () -> Unit) {
        compose.awaitText("Popular Movies", 60_000)
        compose.onAllNodes(hasText("Settings") or hasContentDescription("Settings")).onFirst().performClick()
        compose.awaitText("Search settings")
        // Searches the hub for the lowercased screen name; for example, "Subtitles" becomes
        // "subtitles". onLast then picks the result row.
        compose.onNode(hasSetTextAction()).performTextInput(screen.lowercase())
        compose.awaitText(screen)
        compose.onAllNodes(hasText(screen)).onLast().performClick()
        compose.awaitText(shows)
        dismissPrompts()
        change()
        // Each poll that does not find home presses back once, so any number of screens opened by
        // change() are unwound.
        compose.waitUntil(10_000) { nodes("Popular Movies").fetchSemanticsNodes().isNotEmpty().also { if (!it) back() } }
        click("Search")
        compose.openSearchResult("Blue Harbor")
        compose.awaitText("Watch Now")
        click("Watch Now")
    }

    @Test
    fun thePreferredSubtitleLanguageLeadsThePlayersSubtitleMenu() {
        changeThenOpenTitle("Subtitles", "Preferred languages") {
            click("Preferred languages")
            compose.awaitText("Subtitle languages")
            // Restricts the scroll to the dialog's list, not the screen's list behind it.
            scrollTo("Spanish", hasScrollToNodeAction() and hasAnyAncestor(isDialog()))
            click("Spanish")
            click("Done")
            // The pick is stored as the language code "es".
            compose.waitUntil(5_000) { settings.subtitleLanguages == listOf("es") }
        }
        compose.awaitText("WEB-DL")
        click("WEB-DL")
        runUntil { it.isPlaying }
        // The player controls may be hidden. When "Sources" is absent, a tap on the gesture layer
        // shows them.
        if (nodes("Sources").fetchSemanticsNodes().isEmpty()) compose.onNodeWithTag("player-gestures").performClick()
        click("Subtitles")
        compose.awaitText("English")
        // Without a preference English leads.
        fun top(text: String) = compose.onAllNodes(hasText(text), true)[0].fetchSemanticsNode().boundsInRoot.top
        // A smaller top value means higher on screen, so Spanish must be listed above English.
        assertTrue(top("Spanish") < top("English"))
    }

    @Test
    fun theQualityOrderLeadsTheAutoplayPick() {
        changeThenOpenTitle("Streams", "Badge style") {
            // The Streams list (the hub's stays composed under it).
            val id = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Badge style"))).fetchSemanticsNode().id
            val list = compose.onNode(SemanticsMatcher("Streams list") { it.id == id })
            // Invokes the click action directly, without a touch and its hit-testing.
            fun act(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)
            fun scrollTo(key: String) {
                // Scrolls to the item's key, then advances both clocks so the scroll settles under
                // the test dispatcher.
                list.performScrollToKey(key)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                compose.mainClock.advanceTimeBy(500)
            }
            scrollTo("480p")
            // 480p, last of the four, moved up to the top by its row's Up button.
            repeat(3) {
                val y = compose.onAllNodes(hasText("480p")).onFirst().fetchSemanticsNode().boundsInRoot.center.y
                val ups = compose.onAllNodes(hasContentDescription("Up"))
                act(ups[ups.fetchSemanticsNodes().indexOfFirst { kotlin.math.abs(it.boundsInRoot.center.y - y) < 40 }])
            }
            scrollTo("autoplay")
            act(compose.onAllNodes(hasText("Autoplay by rule")).onFirst())
            // "Auto" caps at 720p on this 720-line screen; a 2160p preference leaves the rest to the order.
            act(compose.onAllNodes(hasText("Preferred quality")).onFirst())
            act(compose.onAllNodes(hasText("2160p") and hasAnyAncestor(isDialog())).onFirst())
            compose.waitUntil(5_000) { settings.autoplayQuality == "2160p" }
            // Checks the new order and the autoplay switch before leaving the screen.
            assertEquals("480p" to true, settings.qualityOrder.first() to settings.streamAutoplay)
        }
        // The title's 2160p source is a torrent, which autoplay skips; without the move 1080p would be picked.
        runUntil { it.currentMediaItem?.localConfiguration?.uri.toString().endsWith("-480p.mp4") }
    }
}
