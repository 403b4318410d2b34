/*
 * Cancel button for the password prompt. A tap closes the prompt and clears the busy flag, so the
 * screen drops its pending backup step.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun BackupScreenDismissButton(
    passwordPrompt: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    TextButton(onClick = {
        passwordPrompt.value = null
        busy.value = false
    }) { Text("Cancel") }
}
