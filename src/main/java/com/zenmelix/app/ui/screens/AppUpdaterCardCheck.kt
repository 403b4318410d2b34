/*
 * Runs one detailed update check and maps the result onto the card's shared state. An available
 * update fills updateInfo, and each other outcome writes a status message. The checking flag is
 * cleared last.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.update.UpdateChecker
import com.zenmelix.app.data.update.UpdateInfo

suspend fun checkForUpdate(
  appContext: Context,
  updateInfo: MutableState<UpdateInfo?>,
  status: MutableState<String?>,
  checking: MutableState<Boolean>,
) {
  when (val result = UpdateChecker.checkNowDetailed(appContext)) {
    is UpdateChecker.UpdateCheckResult.Update -> updateInfo.value = result.info
    UpdateChecker.UpdateCheckResult.UpToDate -> status.value = "You're on the latest version."
    UpdateChecker.UpdateCheckResult.Offline -> status.value = "Couldn't check — you're offline."
    is UpdateChecker.UpdateCheckResult.Error ->
        status.value = "Couldn't check for updates: ${result.message}"
  }
  checking.value = false
}
