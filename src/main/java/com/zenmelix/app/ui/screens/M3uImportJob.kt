package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Runs [onAdd] for [url], clears the in-progress flag either way, and
 * then reports either the imported channel count or the failure message.
 */
suspend fun M3uImportJob(
    onAdd: suspend (String) -> Result<Int>,
    url: String,
    adding: MutableState<Boolean>,
    success: MutableState<String?>,
    error: MutableState<String?>,
) {
    val outcome = onAdd(url)
    // Reset for both outcomes, before either message is set.
    adding.value = false

    // Only a count of 1 drops the plural s; a null failure message gets the fixed fallback text.
    outcome
        .onSuccess { channelCount ->
            success.value = "Imported $channelCount channel${if (channelCount == 1) "" else "s"} ✓"
        }
        .onFailure { failure ->
            error.value = failure.message ?: "Couldn't import that playlist."
        }
}
