/*
 * Suspends until the manager creates a profile with the given name and avatar.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.ProfilesManager

internal suspend fun createProfile(manager: ProfilesManager, name: String, avatar: String) {
    manager.create(name, avatar)
}
