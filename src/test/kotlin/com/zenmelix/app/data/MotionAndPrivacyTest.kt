/*
 * Checks that MotionPreferences publishes the reduced-motion choice and reads it back after being
 * initialized again. Also checks that BrowsingPrivacy stores its hide setting and the revealed
 * episode ids for each show.
 */
package com.zenmelix.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MotionAndPrivacyTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun reducedMotionIsPublishedAndSurvivesARestart() {
        // A fresh store starts with motion not reduced.
        MotionPreferences.initialize(app)
        assertFalse(MotionPreferences.reduced.value)
        MotionPreferences.setReduced(app, true)
        assertTrue(MotionPreferences.reduced.value)
        // shouldReduce follows the published value.
        assertTrue(MotionPreferences.shouldReduce())

        // A new process reads the stored choice back.
        MotionPreferences.initialize(app)
        assertTrue(MotionPreferences.reduced.value)
        MotionPreferences.setReduced(app, false)
        MotionPreferences.initialize(app)
        assertFalse(MotionPreferences.reduced.value)
    }

    @Test
    fun episodeDetailsStayHiddenUntilRevealed() {
        val privacy = BrowsingPrivacy(app)
        privacy.setHideUnrevealedEpisodes(true)
        // A second instance sees the setting, so it is stored rather than held only in the object.
        assertTrue(BrowsingPrivacy(app).hideUnrevealedEpisodes)

        // Each call returns the show's full revealed set after the change; other shows keep their
        // own set, empty here.
        assertEquals(setOf("s:1:1"), privacy.setEpisodeRevealed("show", "s:1:1", revealed = true))
        assertEquals(setOf("s:1:1", "s:1:2"), privacy.setEpisodeRevealed("show", "s:1:2", revealed = true))
        assertEquals(setOf("s:1:2"), privacy.setEpisodeRevealed("show", "s:1:1", revealed = false))
        assertEquals(emptySet<String>(), privacy.revealedEpisodeIds("other"))

        // Details stay hidden only when hiding is on and the episode isn't revealed.
        assertTrue(BrowsingPrivacy.shouldHideEpisodeDetails(hideEpisodeDetails = true, isRevealed = false))
        assertFalse(BrowsingPrivacy.shouldHideEpisodeDetails(hideEpisodeDetails = true, isRevealed = true))
        assertFalse(BrowsingPrivacy.shouldHideEpisodeDetails(hideEpisodeDetails = false, isRevealed = false))
    }
}
