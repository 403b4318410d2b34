/*
 * Callback that switches to its profile through the profiles manager, then restarts the app.
 */
package com.zenmelix.app.ui.screens

import android.content.Context

import com.zenmelix.app.data.ProfilesManager
import com.zenmelix.app.data.db.ProfileRow

internal class SwitchProfileAction(
    private val profile: ProfileRow,
    private val activeId: String,
    private val manager: ProfilesManager,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Choosing the profile that is already active returns early, so neither a switch nor a
        // restart happens.
        if (profile.id == activeId) return
        manager.switchTo(profile.id)
        ProfilesManager.restartApp(context)
    }
}
