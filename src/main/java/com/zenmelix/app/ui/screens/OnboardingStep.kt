package com.zenmelix.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; equality compares icon, title and body together.
 */
private data class OnboardingStep(val icon: ImageVector, val title: String, val body: String)
