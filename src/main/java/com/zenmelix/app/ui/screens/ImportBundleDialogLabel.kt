package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight

import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.LocalPalette

internal class ImportBundleDialogLabel(private val state: AddUiState) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(
      `$this$TextButton`: RowScope,
      `$composer`: Composer,
      `$changed`: Int
    ) {
      // Skips only when nothing is reported changed (0x10 under mask 0x11) and the composer
      // permits skipping.
      if (`$changed` and 0x11 == 0x10 && `$composer`.skipping) {
        `$composer`.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) {
          traceEventStart(964359783, `$changed`, -1, "com.zenmelix.app.ui.screens.ImportBundleDialog.<anonymous>.<anonymous> (AddonsScreen.kt:1279)")
        }
        // The label shows Installing… only while state is Adding, and every other state shows
        // Install all.
        val text = if (state is AddUiState.Adding) "Installing…" else "Install all"
        val localPalette: CompositionLocal<AppPalette> = LocalPalette
        sourceInformationMarkerStart(`$composer`, 2023513938, "CC:CompositionLocal.kt#9igjgp")
        // The accent comes from the nearest LocalPalette provider, so the label follows the
        // surrounding theme.
        val palette = `$composer`.consume(localPalette)
        sourceInformationMarkerEnd(`$composer`)
        Text(text = text, color = palette.accent, fontWeight = FontWeight.Bold, `$composer` = `$composer`, `$changed` = 0x30000, `$changed1` = 0, `$default` = 0x1ffda)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
    }
}
