/*
 * Draws the button that replaces an existing cloud backup. A click closes the overwrite
 * confirmation and then passes the scope, the account manager and every shared status state to
 * runBackup with overwrite = true. This class only wires up the click and holds no state of its
 * own.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.cloud.PlavioAccountManager
import kotlinx.coroutines.CoroutineScope

class BackupButton(
    private val scope: CoroutineScope,
    private val manager: PlavioAccountManager,
    private val confirmOverwrite: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val refreshTick: MutableState<Int>
) {
    // Confirms the overwrite and starts a backup that replaces the existing one.
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(scope, manager) {
                {
                    // This is cleared first so the confirmation closes as soon as the user
                    // commits, before runBackup is called.
                    confirmOverwrite.value = false
                    runBackup(
                        scope,
                        error,
                        busy,
                        manager,
                        notice,
                        refreshTick,
                        confirmOverwrite,
                        overwrite = true
                    )
                }
            },
        ) { Text("Replace cloud backup") }
    }
}
