/*
 * Reports a channel with no playable stream by posting a message that names the target channel to
 * the player indicator.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.ui.screens.player.PlayerIndicator

internal fun zapToNoStream(
    target: TvChannelRef,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
) {
    pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("No stream for ${target.name}"))
}
