/*
 * Renders a Cancel button wired to the dismiss callback, but only while the shared result state is
 * still null.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ImportBundleDialogContent(private val onDismiss: () -> Unit, private val result: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // Once any result string is set, the button disappears.
        if (result.value == null) {
          TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    }
}
