/*
 * Clears MainActivity's player-active flag when the Compose effect returning it is disposed.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.zenmelix.app.MainActivity

class PlayerActiveDisposable : DisposableEffectResult {
    override fun dispose() {
        MainActivity.isPlayerActive = false
    }
}
