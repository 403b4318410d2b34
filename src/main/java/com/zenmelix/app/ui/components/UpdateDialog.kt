/*
 * Shows an update offer for a given UpdateInfo and drives its download. UpdatePrompt holds the
 * download and error state, and UpdateDialog only draws from it. Update calls
 * ApkInstaller.download, whose onReady and onError callbacks write that state back and so redraw
 * the dialog. Later records the version with UpdateChecker.skip and then dismisses. While a
 * download runs, both buttons and outside dismissal are blocked.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.update.ApkInstaller
import com.zenmelix.app.data.update.UpdateChecker
import com.zenmelix.app.data.update.UpdateInfo
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textSecondary

/**
 * Shows [UpdateDialog] for [info] and starts the APK download on confirm;
 * "Later" skips this version.
 */
@Composable
fun UpdatePrompt(info: UpdateInfo?, onDismiss: () -> Unit) {
    // Keying remember on info resets downloading and error when a different UpdateInfo arrives.
    // Recompositions with the same info keep the current values.
    var downloading by remember(info) { mutableStateOf(false) }
    var error by remember(info) { mutableStateOf<String?>(null) }
    // The application context, not the hosting activity's, goes to both ApkInstaller.download and
    // UpdateChecker.skip.
    val context = LocalContext.current.applicationContext

    // A null info draws nothing, though the remembered state is still held under the null key.
    if (info != null) {
        UpdateDialog(
            info = info,
            downloading = downloading,
            error = error,
            onUpdate = {
                downloading = true
                error = null
                ApkInstaller.download(
                    context = context,
                    url = info.apkUrl,
                    version = info.version,
                    onReady = { downloading = false; onDismiss() },
                    onError = { msg -> downloading = false; error = msg },
                )
            },
            onLater = {
                UpdateChecker.skip(context, info.version)
                onDismiss()
            },
        )
    }
}

/**
 * Stateless: the caller owns downloading and error and must flip them from the onUpdate and
 * onLater paths, as UpdatePrompt does.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    downloading: Boolean,
    error: String? = null,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // Back or an outside tap runs onLater, and so skips the version, only when no download is
    // running. Otherwise the request is ignored.
    AlertDialog(
        onDismissRequest = { if (!downloading) onLater() },
        title = { TitleText("Update available") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    "v${info.version}",
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                    color = LocalPalette.current.accent,
                    textAlign = TextAlign.Center,
                )
                // Blank or whitespace-only notes drop both the spacer and the notes text.
                if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    // Long notes stop growing at 220dp and scroll inside that height, so the
                    // buttons stay on screen.
                    Text(
                        info.notes,
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 220.dp)
                            .verticalScroll(rememberScrollState()),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The spinner appears only while downloading. UpdatePrompt sets downloading to
                // false in both onReady and onError.
                if (downloading) {
                    OrbitDots(Modifier.size(36.dp))
                    Spacer(Modifier.height(8.dp))
                }
                // Under UpdatePrompt an error never appears alongside the spinner. Update clears
                // it when a download starts, and onError sets it only after downloading is false.
                if (error != null) {
                    Text(
                        error,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFFF6B6B),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // The footer swaps the install reassurance for a progress note during a download.
                Text(
                    if (downloading) "Downloading… the installer opens when it's done."
                    else "Installs right over your current version — nothing is wiped.",
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary,
                    textAlign = TextAlign.Center,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onUpdate, enabled = !downloading) {
                // Update stays disabled until onReady or onError clears downloading, so a second
                // tap cannot start another download.
                Text(if (downloading) "Downloading…" else "Update", color = LocalPalette.current.accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onLater, enabled = !downloading) {
                // Disabled during a download, so skip cannot fire while the installer is being
                // fetched.
                Text("Later", color = textSecondary, textAlign = TextAlign.Center)
            }
        },
        containerColor = Color(0xFF14141F),
    )
}

/** Bold dialog title on the dark dialog surface. */
@Composable
private fun TitleText(text: String) {
    // White is used because the container colour is a fixed dark value, not a theme colour.
    Text(text, fontWeight = FontWeight.Bold, color = Color.White)
}
