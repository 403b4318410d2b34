/*
 * Runs encrypted backup export and restore for the repository from a Compose screen. For export, a
 * dialog collects a password and keeps its characters in state. A create-document picker then
 * runs, and the data is encrypted and written on the IO dispatcher before the characters are
 * wiped. For import, a picked document is read on IO and refused unless BackupCrypto reports it as
 * encrypted. The user then enters the password, the decrypted JSON is previewed through the
 * repository, and importBackupJson runs only after the user confirms. The busy flag keeps both
 * buttons disabled during a flow, and status holds the last outcome.
 */
package com.zenmelix.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.BackupCrypto
import com.zenmelix.app.data.BackupManager
import com.zenmelix.app.data.BackupPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.LocalPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupScreen(repository: StreamRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = LocalPalette.current
    // Set when a picker or dialog starts a flow and cleared on each cancel, failure and finish
    // path below, so both action buttons stay disabled in between.
    var busy by remember { mutableStateOf(false) }
    // The first value is true for success, shown in the accent colour, and false for error text.
    var status by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Null hides the password dialog; "export" or "import" picks the Continue branch and the
    // dialog wording.
    var passwordPrompt by remember { mutableStateOf<String?>(null) } // export/import
    var password by remember { mutableStateOf("") }
    // Password characters carried from the dialog to the export picker result; a CharArray can be
    // overwritten with NUL characters once used.
    var pendingExportEncoded by remember { mutableStateOf<CharArray?>(null) }
    // Holds the encrypted file text after a read, then the decrypted JSON once the preview
    // succeeds; Restore imports whatever it holds at that point.
    var pendingImportEncoded by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<com.zenmelix.app.data.BackupPreview?>(null) }

    // Every failing step goes through here, so the buttons re-enable whenever an error is shown.
    fun fail(message: String) {
        busy = false
        status = false to message
    }

    // The repository parses the decoded JSON without applying it; on success the text is kept for
    // Restore and the counts open the preview dialog.
    fun showPreview(decoded: String) {
        repository.previewBackupJson(decoded).fold(
            onSuccess = { counts ->
                pendingImportEncoded = decoded
                preview = counts
            },
            onFailure = { fail(it.message ?: "That file is not a valid Plavio backup.") }
        )
    }

    // Picker result handler; its launch below passes the file name suggested by BackupManager.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri == null) {
            // A null uri means the picker was cancelled, so the held password is wiped and dropped
            // and nothing is written.
            busy = false
            pendingExportEncoded?.fill('\u0000')
            pendingExportEncoded = null
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            // Encryption and the file write run off the main thread; the password array is read
            // from state inside this block.
            val result = withContext(Dispatchers.IO) {
                val encoded = pendingExportEncoded
                try {
                    // require throws an IllegalArgumentException, which the catch below turns into
                    // a failure carrying this message.
                    require(encoded != null) { "The backup password is unavailable." }
                    val encrypted = repository.exportBackupJsonEncrypted(encoded)
                    repository.backupManager.write(context, uri, encrypted)
                    Result.success(uri)
                } catch (error: Exception) {
                    Result.failure(error)
                } finally {
                    // The finally block wipes the password characters whether the encryption and
                    // write succeed or throw.
                    encoded?.fill('\u0000')
                }
            }
            busy = false
            // Cleared only after the IO work ends, so the button keeps its in-progress label for
            // the whole write.
            pendingExportEncoded = null
            status = result.fold(
                onSuccess = { true to "Encrypted backup saved." },
                onFailure = { false to (it.message ?: "Backup export failed.") }
            )
        }
    }

    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) { busy = false; return@rememberLauncherForActivityResult }
        scope.launch {
            // runCatching turns any read error into a failed Result instead of an exception
            // escaping the coroutine.
            val read = withContext(Dispatchers.IO) {
                runCatching { repository.backupManager.read(context, uri) }
            }
            read.onSuccess { encrypted ->
                val isEncrypted = runCatching { com.zenmelix.app.data.BackupCrypto.isEncrypted(encrypted) }.getOrDefault(false)
                if (!isEncrypted) {
                    fail("Plaintext Plavio backups are not restored. Please choose an encrypted backup.")
                } else {
                    // The encrypted text waits here until the password is entered; busy stays true
                    // while the dialog is open.
                    pendingImportEncoded = encrypted
                    password = ""
                    passwordPrompt = "import"
                }
            }.onFailure { fail(it.message ?: "Backup import failed.") }
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Backup & restore") }, navigationIcon = { IconButton(onBack) { Icon(Icons.Outlined.ArrowBack, "Back") } }) }) { padding ->
        GlowBackground {
            Column(
                Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                GlassCard {
                    Text("Encrypted portability", fontWeight = FontWeight.Bold, color = palette.textPrimary)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Backups contain addon manifests and endpoints, provider access tokens, watchlist, TMDB posters, history, preferences and custom lists, and nothing else. Local-only settings such as integration credentials and sign-in consent stay on this device. Files are encrypted with AES-256-GCM using a PBKDF2-derived password key.",
                        style = MaterialTheme.typography.bodySmall,
                        color = palette.textSecondary
                    )
                    Spacer(Modifier.height(16.dp))
                    Button(
                        enabled = !busy,
                        onClick = { password = ""; passwordPrompt = "export" },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                        contentPadding = PaddingValues(14.dp)
                    ) { Text(if (busy && pendingExportEncoded != null) "Exporting..." else "Export encrypted backup") }
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(
                        enabled = !busy,
                        onClick = { busy = true; importLauncher.launch(arrayOf("application/octet-stream")) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                        contentPadding = PaddingValues(14.dp)
                    ) { Text("Inspect, verify and restore backup") }
                    // The last outcome stays under the buttons until the next flow replaces it.
                    status?.let { (ok, text) ->
                        Spacer(Modifier.height(12.dp))
                        Text(text, color = if (ok) palette.accent else MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }

    passwordPrompt?.let { mode ->
        AlertDialog(
            onDismissRequest = { passwordPrompt = null; busy = false },
            confirmButton = {
                TextButton({
                    // The text is copied into a CharArray so each branch can wipe it; the typed
                    // string is cleared at the end of the handler.
                    val passwordChars = password.toCharArray()
                    // The minimum length applies only to export: 9 characters fail and 10 pass. On
                    // import, decrypt decides whether the password works.
                    if (mode == "export" && passwordChars.size < 10) {
                        passwordChars.fill('\u0000')
                        fail("Use a backup password with at least 10 characters.")
                        passwordPrompt = null
                    } else if (mode == "import") {
                        val encoded = pendingImportEncoded ?: ""
                        try {
                            // Any exception from decrypt, such as one caused by a wrong password,
                            // lands in the catch, and its message is shown.
                            val decoded = com.zenmelix.app.data.BackupCrypto.decrypt(encoded, passwordChars)
                            passwordChars.fill('\u0000')
                            passwordPrompt = null
                            // The preview dialog opens with busy false; Restore sets it again.
                            busy = false
                            showPreview(decoded)
                        } catch (e: Exception) {
                            passwordChars.fill('\u0000')
                            fail(e.message ?: "Could not unlock backup.")
                            passwordPrompt = null
                        }
                    } else {
                        // The export launcher callback wipes these characters once the file is written.
                        pendingExportEncoded = passwordChars
                        passwordPrompt = null
                        busy = true
                        // busy stays true until the picker returns a location or is cancelled.
                        exportLauncher.launch(BackupManager.suggestedFileName())
                    }
                    // The typed password is cleared after every branch, so the next prompt starts
                    // empty.
                    password = ""
                }) { Text("Continue") }
            },
            dismissButton = { TextButton({ passwordPrompt = null; busy = false }) { Text("Cancel") } },
            title = { Text(if (mode == "export") "Set backup password" else "Unlock backup") },
            text = {
                Column {
                    Text(
                        if (mode == "export") "Choose a password of at least 10 characters. The file is encrypted with AES-256-GCM and PBKDF2. Keep this password safe; Plavio cannot recover it."
                        else "Enter the password used to encrypt this backup."
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                }
            }
        )
    }

    preview?.let { counts ->
        AlertDialog(
            onDismissRequest = { preview = null; pendingImportEncoded = null },
            confirmButton = {
                TextButton({
                    // Restore does nothing if no decoded JSON is held.
                    val encoded = pendingImportEncoded ?: return@TextButton
                    preview = null
                    busy = true
                    scope.launch {
                        // getOrThrow turns a failed Result from the repository into an exception,
                        // so runCatching yields one Result for both thrown and returned failures.
                        val result = withContext(Dispatchers.IO) { runCatching { repository.importBackupJson(encoded).getOrThrow() } }
                        busy = false
                        // The message shown comes from the failure if it has one, or otherwise a
                        // fixed fallback.
                        status = result.fold(
                            onSuccess = { true to "Backup restored." },
                            onFailure = { false to (it.message ?: "Backup import failed.") }
                        )
                    }
                }) { Text("Restore") }
            },
            dismissButton = { TextButton({ preview = null; pendingImportEncoded = null }) { Text("Cancel") } },
            title = { Text("This backup is valid") },
            text = {
                Column {
                    Text("Format version ${counts.version}")
                    // The counts come from the repository's preview of the decrypted JSON, before
                    // anything is applied.
                    Text("${counts.addonCount} addons · ${counts.watchlistCount} watchlist entries · ${counts.playbackCount} playback states")
                    Text("${counts.customListCount} custom lists · ${counts.customListItemCount} list items")
                    Spacer(Modifier.height(10.dp))
                    // Shown before the user confirms, because the import replaces these sections.
                    Text("This will replace the sections shown above. Downloads/media are not included; integration credentials and local consent settings remain on this device.")
                }
            }
        )
    }
}
