/*
 * Saves a profile's new name and then its avatar through the manager.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.ProfilesManager
import com.zenmelix.app.data.db.ProfileRow

internal suspend fun renameProfile(
    manager: ProfilesManager, profile: ProfileRow,
    name: String, avatar: String
) {
    // If rename throws, setAvatar never runs.
    manager.rename(profile.id, name)
    manager.setAvatar(profile.id, avatar)
}
