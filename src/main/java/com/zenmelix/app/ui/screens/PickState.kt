/*
 * Represents a stream lookup as one of four states: idle, probing, a found StreamItem, or none.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamItem

sealed interface PickState {
    data object Idle : PickState
    data object Probing : PickState
    data class Found(val stream: StreamItem) : PickState
    data object None : PickState
}
