/*
 * Saves a picked photo through savePhoto off the main thread and reports the outcome through
 * Compose state holders: a busy flag, an error or success message, and a tick counter.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun photoPickerUpdate(
    repository: StreamRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    uri: Uri,
    message: MutableState<String?>,
    refreshTick: MutableState<Int>,
) {
    busy.value = true
    // Clears any earlier error so a new failure is the only one shown.
    error.value = null
    val saved = withContext(Dispatchers.IO) { savePhoto(context, uri, repository) }
    if (saved) {
        repository.settings.setProfileAvatar("photo")
        message.value = "Profile picture updated."
    } else {
        error.value = "Couldn't use that photo."
    }
    busy.value = false
    // The tick changes after every attempt, successful or not, so observers always see a new
    // value.
    refreshTick.value++
}
