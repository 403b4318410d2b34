package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.StreamRepository

// Loads the addon logos keyed by addon name into the player's state.
internal suspend fun loadPlayerAddonLogos(repository: StreamRepository, state: MutableState<Map<String, String>>) {
    // If this lookup throws, the state keeps its previous logos.
    val logos = repository.addonLogosByName()
    setPlayerAddonLogos(state = state, logos = logos)
}
