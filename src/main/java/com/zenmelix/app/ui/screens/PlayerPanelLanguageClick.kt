/*
 * A click callback that only stores the given name in panelLang.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

private class PlayerPanelLanguageClick(
    private val name: String,
    private val panelLang: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        panelLang.value = name
    }
}
