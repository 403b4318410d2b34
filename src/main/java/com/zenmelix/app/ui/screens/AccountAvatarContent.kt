/*
 * Builds the body of the avatar chooser: one button opens the system image picker, a four-column
 * grid offers preset avatars, and a remove button appears only when an avatar is set. The preset
 * and remove actions write through repository.settings, then close the chooser via showPicker and
 * increment refreshTick so anything reading that state recomposes.
 */
package com.zenmelix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.PRESET_AVATARS

@Composable
internal fun AccountAvatarContent(
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    repository: StreamRepository,
    avatarSetting: String,
    showPicker: MutableState<Boolean>,
    refreshTick: MutableState<Int>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // This only closes the chooser and launches the picker; the picked Uri arrives through
        // photoPicker's own result callback, and refreshTick is not bumped here.
        OutlinedButton(
            onClick = {
                showPicker.value = false
                // System photo picker, images only.
                photoPicker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Choose from phone") }

        Text("OR PICK AN AVATAR", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The height cap makes the grid scroll inside itself: four rows of 56dp cells with 10dp
        // gaps take 254dp, so a fifth row (320dp) already overflows 290dp.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.heightIn(max = 290.dp),
        ) {
            items(PRESET_AVATARS) { avatar ->
                Image(
                    painter = painterResource(avatar.resId),
                    contentDescription = avatar.label,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .clickable {
                            // The stored value is the prefix "preset:" followed by the avatar's
                            // id, so an id of 3 is saved as "preset:3".
                            repository.settings.setProfileAvatar("preset:${avatar.id}")
                            // A preset replaces any saved photo.
                            repository.settings.deleteProfilePhoto()
                            showPicker.value = false
                            // Incrementing rather than setting a flag gives a new value on every
                            // pick, so picking the same preset twice still triggers recomposition.
                            refreshTick.value++
                        },
                )
            }
        }
        // A blank setting means no avatar. Removal stores an empty string and deletes the photo,
        // clearing both sources before closing and refreshing.
        if (avatarSetting.isNotBlank()) {
            TextButton(onClick = {
                repository.settings.setProfileAvatar("")
                repository.settings.deleteProfilePhoto()
                showPicker.value = false
                refreshTick.value++
            }) { Text("Remove avatar") }
        }
    }
}
