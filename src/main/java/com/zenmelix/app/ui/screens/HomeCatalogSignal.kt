package com.zenmelix.app.ui.screens

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Signal asking for the home catalogs to be reloaded. A counter is
 * incremented rather than a boolean flipped, since StateFlow drops values
 * equal to the current one.
 */
internal object HomeCatalogSignal {

    /**
     * New collectors receive the current count at once, starting at 0.
     */
    val requests = MutableStateFlow(0)

    fun requestReload() {
        requests.value = requests.value + 1
    }
}
