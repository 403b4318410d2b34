/*
 * Marks stream loading as finished by setting the flag false.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun clearStreamsLoading(streamsLoading: MutableState<Boolean>) {
    streamsLoading.value = false
}
