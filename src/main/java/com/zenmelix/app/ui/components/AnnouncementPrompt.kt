/*
 * Shows the remote-config announcement as an alert dialog whose body scrolls inside a 320dp height
 * cap.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.AppConfigSupport
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textSecondary

/**
 * The remote-config announcement as a dialog. A null [announcement] shows nothing; dismissing
 * (button, back or outside tap) calls [onDismiss], where the caller marks it seen.
 */
@Composable
fun AnnouncementPrompt(announcement: AppConfigSupport.Announcement?, onDismiss: () -> Unit) {
    // Returning early composes nothing, so no dialog exists while there is no announcement.
    if (announcement == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(announcement.title) },
        text = {
            Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                // A long body scrolls inside the capped column instead of growing the dialog past
                // the screen.
                Text(announcement.body, color = textSecondary)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Got it", color = LocalPalette.current.accent) }
        },
    )
}
