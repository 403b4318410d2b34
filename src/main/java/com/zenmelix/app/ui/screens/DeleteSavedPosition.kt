package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository

/** Removes the saved resume position for the stream of the current request. */
suspend fun deleteSavedPosition(
    repository: StreamRepository,
    currentRequest: MutableState<PlaybackRequest>,
) {
    // Reads the request when called, so the deletion targets whichever stream is current then.
    repository.deleteSavedPosition(currentRequest.value.streamUrl)
}
