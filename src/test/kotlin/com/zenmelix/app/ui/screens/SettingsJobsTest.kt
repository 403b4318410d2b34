package com.zenmelix.app.ui.screens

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

/** The settings hub and its screens (issue 10), each reached from the app's start as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1200dp-xhdpi")
class SettingsJobsTest {
    init { TestHost.start() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<PulseApp>()
    /** The store as the next reader sees it: what the screen wrote has persisted. */
    private val stored get() = SettingsStore(app)

    private fun any(text: String) = hasText(text) or hasContentDescription(text)
    private fun tap(text: String) = compose.onAllNodes(any(text)).onFirst().performClick()
    private fun settings() {
        compose.awaitText("Blue Harbor", 60_000)
        tap("Settings")
        compose.awaitText("Search settings")
    }
    private fun open(fold: String, row: String, shows: String) {
        settings()
        tap(fold)
        compose.awaitText(row)
        compose.onAllNodes(hasText(row)).onLast().performClick()
        compose.awaitText(shows)
    }
    private fun toggle(title: String, read: () -> Boolean) {
        val before = read()
        tap(title)
        compose.waitUntil(5_000) { read() != before }
    }

    @Test
    fun hubSearchNarrowsTheRowsAndOpensAMatch() {
        settings()
        compose.onNode(hasSetTextAction()).performTextInput("sdh")
        compose.awaitText("Playback & Subs")
        assertTrue(compose.onAllNodes(hasText("Notifications")).fetchSemanticsNodes().isEmpty())
        compose.onNode(hasSetTextAction()).performTextReplacement("wifi")
        compose.awaitText("No settings match \"wifi\"")
        compose.onNode(hasSetTextAction()).performTextReplacement("captions")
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
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Autoplay by rule"))
        toggle("Autoplay by rule") { stored.streamAutoplay }
    }

    @Test
    fun subtitleToggleIsReadBack() {
        open("Playback & Subs", "Subtitles", "Prefer SDH subtitles")
        toggle("Prefer SDH subtitles") { stored.subtitlePreferSdh }
    }

    @Test
    fun appearanceThemeAndAccentPersist() {
        open("Appearance", "Theme", "Twilight")
        tap("Twilight")
        compose.waitUntil(5_000) { stored.appTheme == "TWILIGHT" }
        // The swatch is the circle above its name.
        compose.onAllNodes(hasText("Crimson")).onFirst().performTouchInput { click(Offset(centerX, -24.dp.toPx())) }
        compose.waitUntil(5_000) { stored.accentName == "CRIMSON" }
    }

    @Test
    fun notificationTogglesScheduleAndCancelTheirWorkers() {
        open("Notifications", "Notifications", "New episodes")
        fun state(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().lastOrNull()?.state
        for ((title, work) in listOf("New episodes" to EpisodeNotifications.WORK_NAME, "New movie releases" to MovieNotifications.WORK_NAME)) {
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
        tap("Not signed in")
        compose.awaitText("Profiles")
        tap("Profiles")
        compose.awaitText("Add profile")
        val dao = app.database.profileDao()
        val avatars = hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()) and hasAnyAncestor(isDialog())
        fun dialog(name: String, avatar: Int) {
            compose.onAllNodes(hasSetTextAction()).onLast().performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(name)) }
            compose.onAllNodes(avatars)[avatar].performClick()
            tap("Save")
            compose.awaitText(name)
        }
        tap("Add profile")
        dialog("Kids", 5)
        compose.onAllNodes(hasContentDescription("Edit")).onLast().performClick()
        dialog("Kiddos", 6)
        val kid = runBlocking { dao.getAll() }.last()
        assertEquals("Kiddos" to ProfileAvatars.KEYS[6], kid.name to kid.avatarKey)
        tap("Make default")
        compose.waitUntil(5_000) { runBlocking { dao.getById(kid.id) }?.isDefault == true }
        assertEquals(kid.id, stored.getDefaultProfileId())
        tap("Add profile")
        dialog("Guest", 7)
        compose.onAllNodes(hasContentDescription("Delete")).onLast().performClick()
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(5_000) { runBlocking { dao.getAll() }.none { it.name == "Guest" } }
    }
}
