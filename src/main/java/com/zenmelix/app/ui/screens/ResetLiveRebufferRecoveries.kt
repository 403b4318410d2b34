/*
 * Sets the live rebuffer recovery counter back to zero.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState

internal suspend fun resetLiveRebufferRecoveries(liveRebufferRecoveries: MutableIntState) {
    liveRebufferRecoveries.intValue = 0
}
