/*
 * Draws the Save button of the username editor. A click closes the editor and hands the draft text
 * to onSaveProfile, which decides how the save is carried out.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class UsernameSaveButton(
    private val onSaveProfile: (String) -> Unit,
    private val usernameDraft: MutableState<String>,
    private val usernameOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(onSaveProfile, usernameDraft) {
                {
                    usernameOpen.value = false
                    // The draft is read at click time, so the most recently typed text is the one
                    // sent.
                    onSaveProfile(usernameDraft.value)
                }
            },
        ) { Text("Save") }
    }
}
