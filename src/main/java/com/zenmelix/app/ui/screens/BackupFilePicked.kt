package com.zenmelix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zenmelix.app.data.BackupCrypto
import com.zenmelix.app.data.BackupManager
import com.zenmelix.app.data.BackupPreview
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Checks a decrypted backup and holds it for the restore prompt, which shows its counts. */
internal fun showPreview(
    repository: StreamRepository,
    queuedImport: MutableState<String?>,
    preview: MutableState<BackupPreview?>,
    busy: MutableState<Boolean>,
    status: MutableState<Pair<Boolean, String>?>,
    payload: String,
) {
    repository.previewBackupJson(payload).fold(
        onSuccess = { counts ->
            busy.value = false
            queuedImport.value = payload
            preview.value = counts
        },
        onFailure = { fail(busy, status, it.message ?: "That file is not a valid Plavio backup.") },
    )
}

/**
 * The save picker's answer for an export whose password was already entered: the backup is
 * encrypted with it into the picked file. A cancelled picker only clears the password.
 */
internal fun onExportPicked(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    password: MutableState<String>,
    passwordPrompt: MutableState<String?>,
    status: MutableState<Pair<Boolean, String>?>,
    pendingFileName: MutableState<String?>,
    repository: StreamRepository,
    pendingUri: MutableState<Uri?>,
    uri: Uri?,
) {
    pendingFileName.value = null
    passwordPrompt.value = null
    val chars = password.value.toCharArray()
    password.value = ""
    if (uri == null) {
        chars.fill('\u0000')
        busy.value = false
        return
    }
    pendingUri.value = uri
    busy.value = true
    scope.launch {
        exportBackup(repository, context, uri, mutableStateOf(chars), busy, status)
        pendingUri.value = null
    }
}

/**
 * The open picker's answer for an import whose password was already entered: the file is read,
 * unlocked with it and restored. Plaintext files are refused.
 */
internal fun onImportPicked(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    repository: StreamRepository,
    context: Context,
    status: MutableState<Pair<Boolean, String>?>,
    uri: Uri?,
) {
    val chars = password.value.toCharArray()
    password.value = ""
    if (uri == null) {
        chars.fill('\u0000')
        busy.value = false
        return
    }
    busy.value = true
    scope.launch {
        val payload = withContext(Dispatchers.IO) { BackupManager.readFromUri(context, uri) }
        val decoded = when {
            payload == null -> { fail(busy, status, "Couldn't read that file (maximum size is 10 MiB)."); null }
            !BackupCrypto.isEncrypted(payload) -> { fail(busy, status, "Plaintext Plavio backups are not restored. Please choose an encrypted backup."); null }
            else -> try {
                withContext(Dispatchers.Default) { BackupCrypto.decrypt(payload, chars) }
            } catch (e: Exception) {
                fail(busy, status, e.message ?: "Could not unlock backup.")
                null
            }
        }
        chars.fill('\u0000')
        if (decoded != null) restoreBackup(repository, decoded, context, busy, status)
    }
}
