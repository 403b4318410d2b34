package com.zenmelix.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsStoreTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun eachProfileKeepsItsOwnSettingsAcrossSwitches() {
        val store = SettingsStore(app)
        // Settings made before any profile was applied are adopted by the first one.
        store.subtitleLanguages = listOf("de", "en")
        store.setActiveProfileId(store.getDefaultProfileId())
        assertEquals(listOf("de", "en"), store.subtitleLanguages)
        store.dismissContinueWatching("tt1:1:2")
        store.tmdbApiKey = "shared-key"

        // A profile seen for the first time starts from the defaults; shared settings stay.
        store.setActiveProfileId("profile_kids")
        assertEquals(emptyList<String>(), store.subtitleLanguages)
        assertTrue(store.cwDismissedIdentities.isEmpty())
        assertEquals("shared-key", store.tmdbApiKey)
        store.subtitleLanguages = listOf("fr")

        store.setActiveProfileId("profile_default")
        assertEquals(listOf("de", "en"), store.subtitleLanguages)
        assertTrue("tt1:1:2" in store.cwDismissedIdentities)

        // The state is on disk: a second store (as a worker would make) sees the same.
        store.setActiveProfileId("profile_kids")
        val other = SettingsStore(app)
        assertEquals("profile_kids", other.getActiveProfileId())
        assertEquals(listOf("fr"), other.subtitleLanguages)
    }

    @Test
    fun queuedSwitchLastsOneColdStart() {
        val store = SettingsStore(app)
        store.setActiveProfileId(store.getDefaultProfileId())
        store.autoplayQuality = "720p"
        // Switching (as ProfilesManager.switchTo does) queues the profile and activates it now.
        store.setPendingSwitchProfileId("profile_b")
        store.setActiveProfileId("profile_b")
        store.autoplayQuality = "2160p"

        // Next cold start: the queued profile is applied once and the queue cleared...
        val first = SettingsStore(app)
        val pending = first.getPendingSwitchProfileId()
        assertEquals("profile_b", pending)
        first.setPendingSwitchProfileId("")
        first.setActiveProfileId(pending)
        assertEquals("2160p", first.autoplayQuality)

        // ...and the cold start after it is back on the default profile, with its settings.
        val second = SettingsStore(app)
        assertEquals("", second.getPendingSwitchProfileId())
        second.setActiveProfileId(second.getDefaultProfileId())
        assertEquals("720p", second.autoplayQuality)
    }

    @Test
    fun restoredValuesAreReadWhateverTypeTheBackupGaveThem() {
        val store = SettingsStore(app)
        store.setActiveProfileId("profile_default")
        val backup = HashMap(store.exportAllPrefs())
        // Profile ids belong to this device: a backup neither carries nor changes them.
        assertFalse("active_profile_id" in backup)
        backup["active_profile_id"] = "profile_elsewhere"
        // JSON numbers come back as Int, and JSON arrays as sets.
        backup["subtitle_offset_ms"] = 250
        backup["subtitle_languages"] = setOf("pt")
        backup["live_favorites"] = setOf("m3u|a", "m3u|b")
        backup["onboarding_done"] = true
        store.importAllPrefs(backup)
        store.normalizeAfterRestore()

        assertEquals(250L, store.subtitleOffsetMs)
        assertEquals(listOf("pt"), store.subtitleLanguages)
        assertEquals(setOf("m3u|a", "m3u|b"), store.liveFavorites)
        assertTrue(store.onboardingDone)
        assertEquals("profile_default", store.getActiveProfileId())

        store.importApiKeysFromBackup(mapOf("mdblist" to " k1 ", "unknown" to "x", "tmdb" to ""))
        assertEquals("k1", store.mdblistApiKey)
        assertNull(store.tmdbApiKey)
        assertEquals(mapOf("mdblist" to "k1"), store.exportApiKeysForBackup())
    }

    @Test
    fun homeCatalogChoiceOverridesTheAddonUntilReset() {
        val store = SettingsStore(app)
        assertTrue(store.isCatalogOnHome("a1", "top", true, "movie"))
        assertFalse(store.isCatalogOnHome("a1", "top", false, "movie"))

        val before = store.catalogVisibilityRevision
        store.setCatalogOnHome("a1", "top", true, "movie", false)
        assertFalse(store.isCatalogOnHome("a1", "top", true, "movie"))
        // Same id under another type is a different catalog.
        assertTrue(store.isCatalogOnHome("a1", "top", true, "series"))
        assertTrue(store.catalogVisibilityRevision > before)

        // The four-argument form stores the value it is given.
        store.setCatalogOnHome("a1", "top", true, "movie")
        assertTrue(store.isCatalogOnHome("a1", "top", false, "movie"))

        // null drops the choice, so the addon's own flag counts again.
        store.setCatalogOnHome("a1", "top", true, "movie", null)
        assertFalse(store.isCatalogOnHome("a1", "top", false, "movie"))

        store.setAllCatalogsOnHomeTyped("a1", listOf("movie" to "top", "series" to "new"), false)
        assertFalse(store.isCatalogOnHome("a1", "top", true, "movie"))
        assertFalse(store.isCatalogOnHome("a1", "new", true, "series"))
    }

    @Test
    fun continueWatchingDismissalIsTimedAndClearable() {
        val store = SettingsStore(app)
        val t0 = System.currentTimeMillis()
        store.dismissContinueWatching("tt9:2:3")
        val at = store.cwDismissedIdentities["tt9:2:3"]
        assertTrue(at != null && at >= t0)
        store.clearContinueWatchingDismissal("tt9:2:3")
        assertNull(store.cwDismissedIdentities["tt9:2:3"])
    }
}
