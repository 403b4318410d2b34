/*
 * Fills an install button's row from two shared MutableState values, and reading them here
 * recomposes it when either changes. While an install runs it shows OrbitDots; otherwise it shows
 * a label that depends on the URL input.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.ui.components.OrbitDots

class InstallButtonContent(private val installingDelegate: MutableState<Boolean>, private val urlInputDelegate: MutableState<String>) {
    @Composable
    fun RowScope.Content() {
                            // The installing flag is checked first, so the spinner replaces the
                            // label whatever the URL holds.
                            if (installingDelegate.value) {
                                OrbitDots(modifier = Modifier.size(24.dp))
                            } else {
                                // isBlank counts whitespace as empty, so an input of "  " still
                                // shows "Browse to Install".
                                Text(
                                    if (urlInputDelegate.value.isBlank()) "Browse to Install" else "Install Addon",
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
    }
}
