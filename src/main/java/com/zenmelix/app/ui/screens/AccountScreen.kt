/*
 * Shows the account screen: profile name, cloud sign-in state, avatar, and a photo picker that
 * replaces the avatar. UI state lives in remembered state holders. Some are also read and written
 * locally through delegated vars, and the holders themselves are handed to AccountScreenBody.
 * Settings are read inside remember blocks keyed on refreshTick, so incrementing that counter
 * makes them re-read. A picked photo is processed by saveProfilePhoto on the IO dispatcher, and
 * the screen refreshes only after it succeeds.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.zenmelix.app.R
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.cloud.PlavioAccountManager
import com.zenmelix.app.ui.components.GlowBackground
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    repository: StreamRepository,
    onBack: () -> Unit = {},
    onGoToProfiles: () -> Unit = {},
    onOpenBackup: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var photoBusy by remember { mutableStateOf(false) }
    // The holder object is kept so it can be passed to AccountScreenBody. The delegated var below
    // reads and writes the same state.
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // A counter used only as a remember key. Incrementing it re-runs the settings reads below.
    val refreshTickState = remember { mutableStateOf(0) }
    var refreshTick by refreshTickState
    val editingNameState = remember { mutableStateOf(false) }
    val nameDraftState = remember { mutableStateOf("") }

    val profileName = remember(refreshTick) { repository.settings.profileUserName }
    // isConfigured is checked first, so the account manager is only constructed when it returns
    // true.
    val plavioSignedIn = remember(refreshTick) {
        PlavioAccountManager.isConfigured() && PlavioAccountManager(context, repository).isSignedIn()
    }
    val avatarSetting = remember(refreshTick) { repository.settings.profileAvatar }
    val showPickerState = remember { mutableStateOf(false) }

    // The uri is null when the picker is dismissed without a choice, and then nothing changes.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                val settings = repository.settings
                // Marks the photo as busy while it is being saved and clears any earlier message.
                photoBusy = true
                message = null
                // Decoding and compressing run off the main thread. The coroutine then resumes in
                // the composition's scope to update state.
                val saved = withContext(Dispatchers.IO) { saveProfilePhoto(context, uri, settings) }
                photoBusy = false
                if (saved) {
                    // The avatar is set to "photo" only after the JPEG bytes were written.
                    settings.setProfileAvatar("photo")
                    error = null
                    // Forces the avatar setting and profile name to be read again from settings.
                    refreshTick++
                } else {
                    // On failure the stored avatar setting is left as it was.
                    error = "Could not save profile photo"
                }
            }
        }
    }

    GlowBackground {
        // The container is transparent so that GlowBackground stays visible behind the content.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Account") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                painter = painterResource(R.drawable.outline_arrow_back_ios_24),
                                contentDescription = "Back",
                            )
                        }
                    },
                    actions = {
                        TextButton(onClick = onGoToProfiles) { Text("Profiles") }
                    },
                )
            },
            containerColor = Color.Transparent,
        ) { padding ->
            AccountScreenBody(
                plavioSignedIn = plavioSignedIn,
                repository = repository,
                errorDelegate = errorState,
                messageDelegate = messageState,
                profileName = profileName.orEmpty(),
                showPickerDelegate = showPickerState,
                refreshTickDelegate = refreshTickState,
                photoPicker = photoPicker,
                avatarSetting = avatarSetting,
                editingNameDelegate = editingNameState,
                nameDraftDelegate = nameDraftState,
                onOpenBackup = onOpenBackup,
            )(padding)
        }
    }
}

// Center-crops the picked image to a square, caps it at 512 px and stores it as JPEG.
internal fun saveProfilePhoto(context: Context, uri: Uri, settings: SettingsStore): Boolean {
    // Any exception yields false. Because runCatching is inline, the early `return false` below
    // exits saveProfilePhoto directly.
    return runCatching {
        val input = context.contentResolver.openInputStream(uri) ?: return false
        var bitmap = input.use(BitmapFactory::decodeStream) ?: return false
        val side = minOf(bitmap.width, bitmap.height)
        // Takes a centered square. For example, a 1200×800 image gives side 800 and a crop
        // starting at x 200, y 0.
        bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        // Images are only ever scaled down: an 800 px square becomes 512×512, while a 300 px
        // square stays 300.
        if (side > 512) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
        settings.writeProfilePhoto(out.toByteArray())
        true
    }.getOrDefault(false)
}
