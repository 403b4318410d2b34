/*
 * Draws one selectable round avatar in a lazy grid cell, reading and writing the chosen avatar key
 * through shared state. The cell looks up its key by index and compares it with the state's value
 * to decide whether it is selected. A click writes that key back into the state, so every cell
 * that reads the state recomposes and the highlight moves to the new choice.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zenmelix.app.ui.theme.AppPalette

@Composable
internal fun LazyGridItemScope.ProfileAvatarItem(
    items: List<String>,
    index: Int,
    palette: AppPalette,
    avatar: MutableState<String>
) {
    val key = items[index]
    // Selection is plain string equality, so equal keys appearing twice in the list would both
    // show as selected.
    val selected = key == avatar.value
    // The outer circle is 4dp wider than the 44dp image, which leaves room for the accent border
    // when the item is selected.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .then(if (selected) Modifier.border(2.5.dp, palette.accent, CircleShape) else Modifier)
            .clickable { avatar.value = key },
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(ProfileAvatars.res(key)),
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        // A selected item also gets a small check badge in its bottom-end corner.
        if (selected) {
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd).size(14.dp)
                    .background(palette.accent, CircleShape),
                tint = Color.White
            )
        }
    }
}
