/*
 * Draws an installed add-on's star toggle icon, reading only addon.starred to choose both its
 * shape and its tint.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.ui.theme.textSecondary

/** Star icon — filled and amber when the addon is starred, outlined otherwise. */
@Composable
internal fun AddonCardStarIcon(
    addon: InstalledAddon,
) {
    // Shape and color test the same flag, so they always change together; the content description
    // stays "Star" in both states.
    Icon(
        if (addon.starred) Icons.Filled.Star else Icons.Outlined.Star,
        contentDescription = "Star",
        tint = if (addon.starred) Color(0xFFFBBF24) else textSecondary,
    )
}
