package com.zenmelix.app.data.notifications

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Single-slot, observable handoff of a route to open from a tapped notification.
 */
object NotificationNav {
    /** Route string to navigate to, or null when nothing is pending. */
    val pendingRoute = MutableStateFlow<String?>(null)
}
