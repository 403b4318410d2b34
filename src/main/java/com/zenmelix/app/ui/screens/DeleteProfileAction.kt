/*
 * Callback that, when invoked, stores its profile in shared state as the profile being deleted.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.db.ProfileRow

internal class DeleteProfileAction(
    private val profile: ProfileRow,
    private val deleting: MutableState<ProfileRow?>
) : () -> Unit {
    override fun invoke() {
        deleting.value = profile
    }
}
