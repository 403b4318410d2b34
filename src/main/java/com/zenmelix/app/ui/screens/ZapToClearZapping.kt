/*
 * Ends zapping by setting the zapping flag to false through setZapping.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun zapToClearZapping(zapping: MutableState<Boolean>) {
    setZapping(zapping, false)
}
