/*
 * Takes vertical scroll deltas before the results grid does and spends them on a shared lift
 * value, which stays between zero and the summed header and actors heights. The part it uses is
 * returned as consumed, so the grid scrolls only by what remains.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlin.math.min

// Lifts the results layer over the header and actors row before the grid scrolls,
// and lowers it again only once the grid is back at its very top.
private class OverlapNestedScrollConnection(
    private val headerHeightState: MutableIntState,
    private val actorsHeightState: MutableIntState,
    private val resultsGridState: LazyGridState,
    private val layerLiftPxDelegate: MutableFloatState,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        val dy = available.y
        // Read on every call, so the limit follows the current measured heights.
        val maxLiftPx = (headerHeightState.intValue + actorsHeightState.intValue).toFloat()
        return when {
            dy < 0f && layerLiftPx < maxLiftPx -> {
                // Example: dy -50, lift 180, max 200 gives consumed 20, and the grid receives the
                // remaining -30.
                val consumed = min(-dy, maxLiftPx - layerLiftPx)
                layerLiftPx += consumed
                Offset(0f, -consumed)
            }

            dy > 0f && layerLiftPx > 0f &&
                resultsGridState.firstVisibleItemIndex == 0 &&
                resultsGridState.firstVisibleItemScrollOffset == 0 -> {
                // Capped at the current lift, so the lift never drops below zero.
                val consumed = min(dy, layerLiftPx)
                layerLiftPx -= consumed
                Offset(0f, consumed)
            }

            else -> Offset.Zero
        }
    }

    /**
     * Delegated, so any reader of that same state sees each change.
     */
    private var layerLiftPx: Float by layerLiftPxDelegate
}
