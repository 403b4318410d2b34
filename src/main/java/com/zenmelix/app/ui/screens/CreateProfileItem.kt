/*
 * Draws the tappable "Add profile" card as one item of a lazy list, using the accent colour from
 * the given palette. Tapping anywhere on the card sets the shared showCreate flag to true. Nothing
 * here sets it back to false. Because Content is an extension on LazyItemScope, it can only be
 * called from inside a lazy list's item block.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.textPrimary

class CreateProfileItem(
    private val showCreate: MutableState<Boolean>,
    private val palette: AppPalette,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Modifier order matters. Clip comes before background so the faint white fill follows the
        // 16dp corners. Clickable comes before padding so the padded area is part of the touch
        // target and the ripple is clipped.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .clickable { showCreate.value = true }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 44dp circular badge: the accent colour at 20% alpha as the fill, with the plus
            // icon at full accent on top.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(palette.accent.copy(alpha = 0.20f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has a null content description because the text beside it already
                // labels the row.
                Icon(Icons.Filled.Add, contentDescription = null, tint = palette.accent)
            }
            Spacer(Modifier.width(14.dp))
            Text("Add profile", color = textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
