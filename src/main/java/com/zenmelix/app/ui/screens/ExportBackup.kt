/*
 * Builds the backup JSON from the repository, encrypts it with the entered password and writes it
 * to the chosen URI, then reports through the shared busy and status states. Build, encrypt and
 * write errors all fold into one nullable message, so one branch decides the outcome.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.BackupCrypto
import com.zenmelix.app.data.BackupManager
import com.zenmelix.app.data.StreamRepository

internal suspend fun exportBackup(
    repository: StreamRepository,
    context: Context,
    uri: Uri,
    exportPassword: MutableState<CharArray?>,
    busy: MutableState<Boolean>,
    status: MutableState<Pair<Boolean, String>?>
) {
    val failure = repository.exportBackupJson().fold(
        onSuccess = {
            try {
                // writeToUri returns an error message, or null on success
                BackupManager.writeToUri(context, uri, BackupCrypto.encrypt(it, (exportPassword.value ?: charArrayOf())))
            } catch (error: Exception) {
                error.message ?: "Couldn't encrypt the backup."
            }
        },
        onFailure = { it.message ?: "Couldn't build the backup." }
    )
    // The password characters are overwritten before the reference is dropped, on success and
    // failure alike, so the secret does not outlive the attempt in this state.
    exportPassword.value?.fill('\u0000')
    exportPassword.value = null
    if (failure == null) {
        busy.value = false
        status.value = true to "Encrypted backup saved. Store the password separately; it cannot be recovered."
    } else {
        fail(busy, status, failure)
    }
}
