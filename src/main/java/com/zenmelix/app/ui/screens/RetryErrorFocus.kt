package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * On TV, move D-pad focus onto Retry when an error is shown.
 * No-op off TV or when there is no error.
 */
internal suspend fun retryErrorFocus(
    isTv: Boolean,
    playerError: MutableState<String?>,
    errorRetryFocus: FocusRequester,
) {
    if (!isTv || playerError.value == null) return
    // Waits 300 ms so Retry can be laid out first; focus request failures are ignored.
    delay(300)
    runCatching { errorRetryFocus.requestFocus() }
}
