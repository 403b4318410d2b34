package com.zenmelix.app.ui.screens

import kotlinx.coroutines.flow.MutableStateFlow

/** Bus léger pour demander à [HomeScreen] de remonter tout en haut. */
object HomeScrollSignal {
    val requests = MutableStateFlow(0)

    fun requestScrollToTop() {
        // Each request must be a new value, since StateFlow ignores assigning an equal one.
        requests.value = requests.value + 1
    }
}
