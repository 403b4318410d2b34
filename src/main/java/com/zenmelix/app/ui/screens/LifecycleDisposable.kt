package com.zenmelix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the lifecycle observer when the effect leaves composition. */
internal class LifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this, the observer stays registered and keeps getting events after the effect is
     * gone.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
