/*
 * Draws the body of a debrid service card inside a BoxScope. All of its mutable UI state lives in
 * state holders owned by the caller, so the caller keeps it and can share it. Save first checks
 * the key with the suspend validator when both validation callbacks are given and the key is not
 * blank, and otherwise saves it directly. Each save or removal sets a flash message paired with a
 * kind code (0 accent, 1 error, any other value secondary) and increments tick.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of a debrid service card: status line, API key field, key link and save/remove actions. */
@Composable
internal fun BoxScope.DebridCardContent(
    title: String,
    tagLabel: String?,
    description: String,
    keyLinkText: String,
    keyLinkUrl: String,
    enabled: Boolean,
    configured: Boolean,
    savedStatus: () -> String?,
    palette: AppPalette,
    context: Context,
    cardScope: CoroutineScope,
    keyInputState: MutableState<String>,
    showKeyState: MutableState<Boolean>,
    checkingState: MutableState<Boolean>,
    flashState: MutableState<Pair<String, Int>?>,
    tickState: MutableIntState,
    onSaveKey: (String?) -> Unit,
    onSaveValidated: ((String, String) -> Unit)?,
    validateKey: (suspend (String) -> String?)?,
) {
    // These delegate to the caller's holders, so every assignment below writes into state that the
    // caller owns. The function keeps no remembered state of its own.
    var keyInput by keyInputState
    var showKey by showKeyState
    var checking by checkingState
    var flash by flashState
    var tick by tickState
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(imageVector = Icons.Filled.Bolt, contentDescription = null,
                modifier = Modifier.padding(end = 8.dp), tint = palette.accent)
            Text(title, fontWeight = FontWeight.Bold, color = textPrimary,
                style = MaterialTheme.typography.titleMedium)
            if (tagLabel != null) {
                Spacer(Modifier.width(8.dp))
                Text(tagLabel, fontWeight = FontWeight.Bold, color = palette.accent,
                    style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 4.dp))
            }
            // The weighted spacer takes up the leftover width, which pushes the status text to the
            // far end of the row.
            Spacer(Modifier.weight(1f))
            val status = savedStatus()
            // A known saved status wins over configured. For example, a null status with
            // configured true shows "Saved — not checked". Any other status string with configured
            // false shows "Not connected".
            val statusText = when {
                status == "working" -> "Connected"
                status == "rejected" -> "Wrong key"
                status == "unreachable" -> "Saved — couldn't check"
                configured -> "Saved — not checked"
                else -> "Not connected"
            }
            // The colour follows configured and not the status, so a configured key marked
            // "rejected" still shows in the accent colour.
            Text(statusText, color = if (configured) palette.accent else textSecondary,
                style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))
        Text(description, color = textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        // Each edit clears flash, so the result of the last save disappears as soon as the user
        // changes the key.
        OutlinedTextField(
            value = keyInput,
            onValueChange = { keyInput = it; flash = null },
            enabled = enabled,
            label = { Text("$title API key") },
            placeholder = { Text(if (enabled) "Paste your key" else "Coming soon") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { TextButton(onClick = { showKey = !showKey }, enabled = enabled) { Text(if (showKey) "Hide" else "Show", maxLines = 1) } },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // The link is handed to whatever activity handles ACTION_VIEW for the parsed URL.
        TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(keyLinkUrl))) }) {
            Text(keyLinkText, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Button(
                onClick = {
                    val k = keyInput.trim().ifBlank { null }
                    if (onSaveValidated != null && validateKey != null && k != null) {
                        // Setting checking before the launch disables Save, because the button is
                        // only enabled when checking is false. It also swaps the label for a
                        // spinner until the coroutine finishes.
                        checking = true
                        cardScope.launch {
                            // A null result means the key was accepted. Any other string is
                            // treated as the rejection message. For example, "Bad token" saves the
                            // key as "rejected" and sets flash to ("Bad token", 1).
                            val msg = validateKey(k)
                            val ok = msg == null
                            onSaveValidated(k, if (ok) "working" else "rejected")
                            flash = (msg ?: "Key verified — connected ✓") to if (ok) 0 else 1
                            // tick is only incremented here and is never read in this function.
                            tick++
                            checking = false
                        }
                    } else {
                        // This branch runs when either validation callback is missing or the
                        // trimmed key is blank. Blank input passes null to onSaveKey and still
                        // flashes "Saved ✓".
                        onSaveKey(k)
                        tick++
                        flash = "Saved ✓" to 0
                    }
                },
                enabled = enabled && !checking,
                colors = ButtonDefaults.buttonColors(containerColor = palette.accent),
                modifier = Modifier.weight(1f),
            ) {
                // The label shows the spinner and "Checking…" while checking is true, and "Save"
                // otherwise.
                if (checking) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    Spacer(Modifier.width(8.dp)); Text("Checking…", maxLines = 1)
                } else Text("Save", maxLines = 1)
            }
            // Remove only appears for a configured key. It saves null, clears the field,
            // increments tick and sets kind 2, which shows in the secondary colour.
            if (configured) {
                Spacer(Modifier.width(8.dp))
                OutlinedButton(
                    onClick = { onSaveKey(null); keyInput = ""; tick++; flash = "Key removed" to 2 },
                    modifier = Modifier.weight(1f),
                ) { Text("Remove", maxLines = 1) }
            }
        }
        // The pair is destructured, and the kind picks the colour: 0 uses the accent, 1 uses the
        // theme error colour, and anything else uses secondary text.
        flash?.let { (msg, kind) ->
            Spacer(Modifier.height(8.dp))
            Text(
                msg,
                color = when (kind) { 0 -> palette.accent; 1 -> MaterialTheme.colorScheme.error; else -> textSecondary },
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
