/*
 * Callback that, when invoked, stores its profile in shared state as the profile being edited.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.db.ProfileRow

internal class EditProfileAction(
    private val profile: ProfileRow,
    private val editing: MutableState<ProfileRow?>
) : () -> Unit {
    override fun invoke() {
        editing.value = profile
    }
}
