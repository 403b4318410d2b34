/*
 * Captures the arguments of one SettingsScreen call. Invoking the object composes that screen
 * again with the same repository and callbacks.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import com.zenmelix.app.data.StreamRepository

/**
 * Holds the repository, twelve callbacks and three changed ints so settingsScreenContent can be
 * composed again.
 */
class SettingsScreenRecompose(
    private val repository: StreamRepository,
    private val callback: Function0<Unit>,
    private val callback1: Function0<Unit>,
    private val callback2: Function0<Unit>,
    private val callback3: Function0<Unit>,
    private val callback4: Function0<Unit>,
    private val callback5: Function0<Unit>,
    private val callback6: Function0<Unit>,
    private val callback7: Function0<Unit>,
    private val callback8: Function0<Unit>,
    private val callback9: Function0<Unit>,
    private val callback10: Function0<Unit>,
    private val callback11: Function0<Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) {
  @Composable
  operator fun invoke() {
    // Arguments go in by position in constructor order, so callback fills SettingsScreen's first
    // callback slot and callback11 its twelfth. All twelve share the type Function0<Unit>, so
    // swapping two constructor parameters swaps which action each slot runs without any compile
    // error.
    SettingsScreen(
        repository,
        callback,
        callback1,
        callback2,
        callback3,
        callback4,
        callback5,
        callback6,
        callback7,
        callback8,
        callback9,
        callback10,
        callback11,
    )
  }
}
