/*
 * Shows the installed version in a card and runs an update check on demand. Three remembered
 * states connect the parts: checking disables the button and drives its label, status holds the
 * text drawn under the button, and updateInfo feeds the update prompt drawn after the card. A tap
 * sets checking, clears status and launches checkForUpdate with all three states, which it may
 * write back.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.update.UpdateChecker
import com.zenmelix.app.data.update.UpdateInfo
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.UpdatePrompt
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * About › updater: the installed version and a "Check for update now" button. A found update
 * opens the update prompt; any other result is written under the button.
 */
@Composable
fun UpdaterCard() {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val checking = remember { mutableStateOf(false) }
    // Read once when the card enters the composition and kept across recompositions.
    val installed = remember { UpdateChecker.installedVersionName(appContext) }

    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text("App version", style = MaterialTheme.typography.bodyLarge, color = textPrimary)
            Text("v$installed", style = MaterialTheme.typography.labelSmall, color = textSecondary)
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    // A second tap while a check runs does nothing.
                    if (!checking.value) {
                        // Setting checking before the launch disables the button on the next
                        // recomposition, and clearing status removes the previous result while the
                        // new check runs.
                        checking.value = true
                        status.value = null
                        // The scope belongs to this composition, so leaving the screen cancels a
                        // check that is still running.
                        scope.launch { checkForUpdate(appContext, updateInfo, status, checking) }
                    }
                },
                enabled = !checking.value,
                colors = ButtonDefaults.buttonColors(
                    containerColor = LocalPalette.current.accent,
                    contentColor = Color.Black,
                ),
                modifier = Modifier.fillMaxWidth(),
            ) {
                AppUpdaterCardButtonLabel(checking)
            }
            // With status null, neither the spacer nor the text is drawn, so the card grows only
            // once there is a result to show.
            status.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, style = MaterialTheme.typography.bodySmall, color = textSecondary)
            }
        }
    }

    // Drawn outside the card. Dismissing it sets updateInfo back to null, the same value the
    // prompt receives before any update is found.
    UpdatePrompt(info = updateInfo.value, onDismiss = { updateInfo.value = null })
}
