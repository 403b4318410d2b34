/*
 * One settings item: its section, title, text to search on and composable content.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable

internal data class SettingsEntry(
    val section: String,
    val title: String,
    val searchText: String,
    val content: @Composable () -> Unit,
)
