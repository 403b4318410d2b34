/*
 * Holds a content lambda and the dialog's title, subtitle, selection, option and visibility State
 * holders so they can be handed around as one no-argument Unit function.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

// Captured state for the dialog dismiss callback.
internal class PlayerScreenDialogDismissCallback(
    private val content: Function0<Unit>,
    private val dialogState: MutableState<DialogState?>,
    private val titleState: MutableState<String>,
    private val subtitleState: MutableState<String>,
    private val selectionState: MutableState<Int>,
    private val optionState: MutableState<List<String>>,
    private val visibleState: MutableState<Int>
) : Function0<Unit> {
    /**
     * Passes the holders themselves, not their current values, to dismissCallback.
     */
    override fun invoke(): Unit = dismissCallback(content = content, dialogState = dialogState, titleState = titleState, subtitleState = subtitleState, selectionState = selectionState, optionState = optionState, visibleState = visibleState)
}
