/*
 * A suspending helper that sets the actors height state back to zero.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState

internal suspend fun resetActorsHeight(actorsHeightState: MutableIntState) {
    actorsHeightState.intValue = 0
}
