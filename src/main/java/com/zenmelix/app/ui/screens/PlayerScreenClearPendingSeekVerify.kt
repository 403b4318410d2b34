/*
 * Suspend wrapper that forwards the three pending seek-verify holders, target time, video id and
 * stream URL, to clearPendingSeekVerify.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private suspend fun clearPendingSeekVerifyOnce(
    pendingSeekVerifyTargetMs: MutableLongState,
    pendingSeekVerifyVideoId: MutableState<String?>,
    pendingSeekVerifyStreamUrl: MutableState<String?>,
) {
    clearPendingSeekVerify(pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl)
}
