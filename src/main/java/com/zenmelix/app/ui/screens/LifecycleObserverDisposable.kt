/*
 * Removes a lifecycle observer when the DisposableEffect that returns this object leaves
 * composition.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
