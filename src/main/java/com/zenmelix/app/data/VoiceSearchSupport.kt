package com.zenmelix.app.data

/** Small voice-search policy helpers. */
object VoiceSearchSupport {
    /** The mic is shown only when recognition is available and permission was not denied. */
    fun micVisible(
        recognitionResolves: Boolean,
        permission: PermissionState,
    ): Boolean = recognitionResolves && permission != PermissionState.DENIED

    /**
     * Asked before but not granted counts as denied and hides the mic.
     */
    fun permissionState(granted: Boolean, askedBefore: Boolean): PermissionState = when {
        granted -> PermissionState.GRANTED
        askedBefore -> PermissionState.DENIED
        else -> PermissionState.UNKNOWN
    }

    /**
     * Null for null, empty or all-blank results.
     */
    fun firstResult(results: List<String>?): String? =
        results?.firstOrNull { it.isNotBlank() }?.trim()?.takeIf { it.isNotEmpty() }

    enum class PermissionState { UNKNOWN, GRANTED, DENIED }
}
