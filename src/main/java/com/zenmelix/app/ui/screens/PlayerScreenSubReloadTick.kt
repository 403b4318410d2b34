package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Opening the subtitle picker on a capped list switches to resolving every subtitle.
 */
internal suspend fun CoroutineScope.playerScreenSubReloadTick(
    tracksOpen: MutableState<Boolean>,
    tracksMode: MutableState<String>,
    subsCapped: MutableState<Boolean>,
    subResolveAll: MutableState<Boolean>,
    subReloadTick: MutableIntState,
) {
        // Com o picker de legendas aberto e a lista limitada, passa a resolver todas
        // as legendas e dispara um novo carregamento.
        if (tracksOpen.value && tracksMode.value == "subs" && subsCapped.value && !subResolveAll.value) {
            subResolveAll.value = true
            // Bumping the tick requests a reload, and the flag set above stops this from
            // repeating.
            subReloadTick.intValue = subReloadTick.intValue + 1
        }
}
