package com.zenmelix.app.ui.screens

import android.content.Context
import com.zenmelix.app.data.ProfilesManager
import com.zenmelix.app.data.db.ProfileRow

/** Removes a profile, then restarts the app if the removed profile was the
 * active one. */
internal suspend fun deleteProfile(
    manager: ProfilesManager,
    profile: ProfileRow,
    wasActive: Boolean,
    context: Context
) {
    // Restart happens only when the delete reports success and the caller marked this profile
    // active.
    val removed = manager.delete(profile.id)
    if (removed && wasActive) {
        ProfilesManager.restartApp(context)
    }
}
