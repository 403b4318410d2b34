package com.zenmelix.app.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Stops the pairing server when the effect leaves composition; failures are ignored.
fun DisposableEffectScope.TvPairServerDisposable(server: TvPairServer?): DisposableEffectResult {
    return onDispose {
        // With a null server nothing runs, and onDispose itself never throws.
        runCatching { server?.stop() }
    }
}
