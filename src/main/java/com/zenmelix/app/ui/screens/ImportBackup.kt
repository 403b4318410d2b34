/*
 * Reads the picked file and routes it. An unreadable file ends in an error, an encrypted one waits
 * for a password, and plaintext goes straight to the preview.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.BackupCrypto
import com.zenmelix.app.data.BackupManager
import com.zenmelix.app.data.BackupPreview
import com.zenmelix.app.data.StreamRepository

internal fun importBackup(
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    status: MutableState<Pair<Boolean, String>?>,
    queuedImport: MutableState<String?>,
    password: MutableState<String>,
    passwordPrompt: MutableState<String?>,
    repository: StreamRepository,
    preview: MutableState<BackupPreview?>
) {
    val payload = BackupManager.readFromUri(context, uri)
    when {
        payload == null -> fail(busy, status, "Couldn't read that file (maximum size is 10 MiB).")
        BackupCrypto.isEncrypted(payload) -> {
            // The encrypted payload is parked in queuedImport and the password field is reset, so
            // the "import" prompt can decrypt it later without rereading the file.
            queuedImport.value = payload
            password.value = ""
            passwordPrompt.value = "import"
        }
        else -> showPreview(repository, queuedImport, preview, busy, status, payload)
    }
}
