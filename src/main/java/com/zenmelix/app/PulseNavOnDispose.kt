package com.zenmelix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Returns an effect result that removes the given observer from the owner's lifecycle when the
 * effect leaves composition or restarts.
 */
internal fun DisposableEffectScope.PulseNavOnDispose(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver,
): DisposableEffectResult =
    onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
