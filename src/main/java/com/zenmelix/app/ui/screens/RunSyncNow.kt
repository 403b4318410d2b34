/*
 * Runs an immediate sync. On success it clears busy, posts a notice and increments refreshTick for
 * readers of that counter; on failure it passes busy, error and the exception to fail. busy is
 * only cleared here and never set.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.cloud.PlavioAccountManager

internal suspend fun runSyncNow(
    manager: PlavioAccountManager,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    refreshTick: MutableState<Int>,
    error: MutableState<String?>,
) {
    manager.syncNow().onSuccess {
        busy.value = false
        notice.value = "Synced just now."
        refreshTick.value++
    }.onFailure { fail(busy, error, it) }
}
