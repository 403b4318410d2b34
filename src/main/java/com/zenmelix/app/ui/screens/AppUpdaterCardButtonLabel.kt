/*
 * Draws the update-check button's label inside a Row. While the passed-in checking flag is true,
 * it shows a 24dp OrbitDots, an 8dp gap and "Checking…". Otherwise it shows a single
 * call-to-action text.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.components.OrbitDots

@Composable
fun RowScope.AppUpdaterCardButtonLabel(checking: MutableState<Boolean>) {
  // Reading checking.value here makes the label recompose when checkForUpdate later sets the flag
  // to false.
  if (checking.value) {
    OrbitDots(modifier = Modifier.size(24.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Checking…")
  } else {
    Text(text = "Check for update now")
  }
}
