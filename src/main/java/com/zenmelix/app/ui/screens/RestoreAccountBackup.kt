package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.cloud.PlavioAccountManager

/**
 * Restores the cloud backup stored under the account.
 */
internal suspend fun restoreAccountBackup(
    manager: PlavioAccountManager,
    onAccountChanged: () -> Unit,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    refreshTick: MutableState<Int>,
    error: MutableState<String?>,
) {
    // A true result shows "Backup restored." and false shows the no-backup notice. Both are
    // successes, so both bump refreshTick and call onAccountChanged. A failure leaves notice as it
    // was and hands busy and error to fail.
    manager.restoreFromAccount().fold(
        onSuccess = { restored ->
            busy.value = false
            notice.value = if (restored) {
                "Backup restored."
            } else {
                "No cloud backup found yet."
            }
            refreshTick.value += 1
            onAccountChanged()
        },
        onFailure = { fail(busy, error, it) },
    )
}
