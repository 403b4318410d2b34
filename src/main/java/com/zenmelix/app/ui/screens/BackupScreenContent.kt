/*
 * Lays out the backup screen body: explanatory text, an export button, an import button, a busy
 * indicator and a result line. All behaviour goes through the MutableState holders passed in:
 * export writes passwordPromptState, import sets busyState and launches the document picker
 * through importLauncher, and statusState decides which result, if any, is shown. Both buttons
 * read busyState, so they are disabled together whenever it is true.
 */
package com.zenmelix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.components.OrbitDots
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/**
 * Holds no state of its own; every MutableState is shared with the caller, so writes made by the
 * buttons are visible outside this class.
 */
private class BackupScreenContent(
    private val padding: PaddingValues,
    private val palette: AppPalette,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val busyState: MutableState<Boolean>,
    private val passwordState: MutableState<String>,
    private val passwordPromptState: MutableState<String?>,
    private val statusState: MutableState<Pair<Boolean, String>?>,
) {
    @Composable
    fun BoxScope.Content() {
            // The caller's padding is applied first, then a further 20 dp of horizontal inset.
            Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(12.dp))
                Text("Encrypted portable backup of settings, addons, watchlist, playback history and custom lists. Downloaded media and download records are excluded and must be downloaded again. Integration credentials are never exported. Android device/cloud backup is disabled to protect private addon URLs and account data.", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(24.dp))
                // Empties the password so the prompt never opens prefilled, and hides any earlier
                // result; export only raises the prompt here and leaves busyState untouched.
                Button({ passwordState.value = ""; passwordPromptState.value = "export"; statusState.value = null }, Modifier.fillMaxWidth().height(56.dp), !busyState.value) { Text("Export encrypted backup") }
                Spacer(Modifier.height(14.dp))
                // busyState goes true before launching, so both buttons stay disabled while the
                // picker is open; the MIME filter admits binary, JSON and plain-text files.
                Button({ busyState.value = true; statusState.value = null; importLauncher.launch(arrayOf("application/octet-stream", "application/json", "text/plain")) }, Modifier.fillMaxWidth().height(56.dp), !busyState.value, colors = ButtonDefaults.buttonColors(containerColor = palette.panel)) { Text("Import backup") }
                Spacer(Modifier.height(20.dp))
                // The spinner and the status row can appear together, since neither depends on the
                // other.
                if (busyState.value) OrbitDots(Modifier.size(36.dp))
                // first is the success flag and second the message; null hides the row, while for
                // example (false, msg) gives an error icon with error-coloured text.
                statusState.value?.let { (ok, message) ->
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // No content description, since the message beside it already states the
                        // outcome.
                        Icon(if (ok) Icons.Filled.CheckCircle else Icons.Filled.Error, null, Modifier.size(20.dp), tint = if (ok) palette.accent else MaterialTheme.colorScheme.error)
                        Spacer(Modifier.width(8.dp))
                        Text(message, color = if (ok) textPrimary else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Spacer(Modifier.height(24.dp))
                Text("Import replaces the included sections only. Custom lists and membership are included. Omitted sections in older partial backups are left unchanged. Secrets, cloud sign-in, privacy consent and onboarding are kept local and never imported.", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
}
