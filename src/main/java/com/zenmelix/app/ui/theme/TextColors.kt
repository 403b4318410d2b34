package com.zenmelix.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Function forms of the palette text colors (kept in their own file: a top-level getTextPrimary()
// beside the textPrimary property would clash on the JVM).

/** Primary text of the active palette. */
@Composable
fun getTextPrimary(): Color = LocalPalette.current.textPrimary

/** Secondary text of the active palette. */
@Composable
fun getTextSecondary(): Color = LocalPalette.current.textSecondary
