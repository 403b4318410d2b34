package com.zenmelix.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ImportBundleDialogContent(private val onDismiss: () -> Unit, private val result: MutableState<String?>) : Function2<Composer, Int, Unit> {
    override fun invoke(
      `$composer`: Composer,
      `$changed`: Int
    ) {
      // Recomposition is skipped only when no change is reported and the composer permits
      // skipping.
      if (`$changed` and 0x3 == 0x2 && `$composer`.skipping) {
        `$composer`.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) {
          traceEventStart(-1766934659, `$changed`, -1, "com.zenmelix.app.ui.screens.ImportBundleDialog.<anonymous> (AddonsScreen.kt:1292)")
        }
        // The dismiss button is present only while the import result is null, and disappears once
        // a result is set.
        if (importBundleResultOf(result) == null) {
          TextButton(onClick = onDismiss, modifier = null, enabled = false, shape = null, colors = null, elevation = null, border = null, contentPadding = null, interactionSource = null, content = `ComposableSingletons$AddonsScreenKt`.INSTANCE.`getLambda_24$app_mobileRelease`(), `$composer` = `$composer`, `$changed` = 805306368, `$default` = 510)
        }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
    }
}
