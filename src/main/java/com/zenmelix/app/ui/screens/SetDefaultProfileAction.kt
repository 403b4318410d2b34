/*
 * Callback that makes its profile the default by launching the manager's setDefault call in the
 * given coroutine scope, so invoke returns at once.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.ProfilesManager
import com.zenmelix.app.data.db.ProfileRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetDefaultProfileAction(
    private val scope: CoroutineScope,
    private val manager: ProfilesManager,
    private val profile: ProfileRow
) : () -> Unit {
    override fun invoke() {
        scope.launch { manager.setDefault(profile.id) }
    }
}
