package com.zenmelix.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Used by OnboardingScreen.kt; equality compares icon, title and body together.
 */
internal data class OnboardingStep(val icon: ImageVector, val title: String, val body: String)
