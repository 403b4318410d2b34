/*
 * Applies a backup payload through the repository. On success it reports the result and recreates
 * the hosting activity so the screen restarts on the restored data. A context that isn't an
 * Activity gets no restart.
 */
package com.zenmelix.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.StreamRepository

internal suspend fun restoreBackup(
    repository: StreamRepository,
    payload: String,
    context: Context,
    busy: MutableState<Boolean>,
    status: MutableState<Pair<Boolean, String>?>
) {
    repository.importBackupJson(payload).onSuccess {
        busy.value = false
        status.value = true to "Backup restored — restarting…"
        (context as? Activity)?.recreate()
    }.onFailure { fail(busy, status, it.message ?: "Restore failed; no backup data was applied.") }
}
