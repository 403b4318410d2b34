/*
 * Fills the sync button's row with an 18dp cloud-sync icon, an 8dp gap and a text label that reads
 * Syncing… while busy is true.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SyncNowButtonContent(busy: MutableState<Boolean>) {
    // The null content description marks the icon as decorative, so accessibility services skip it
    // and the text alone labels the button.
    Icon(Icons.Filled.CloudSync, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(if (busy.value) "Syncing…" else "Sync now")
}
