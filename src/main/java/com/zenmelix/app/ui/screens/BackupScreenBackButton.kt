/*
 * Shows an icon button with an outlined arrow icon, described as "Back" for accessibility, that
 * calls onBack on each click.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class BackupScreenBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    fun Content() {
        IconButton(onBack) { Icon(Icons.Outlined.ArrowBack, "Back") }
    }
}
