/*
 * Renders the account screen's content as one scrolling column. It holds an error line, a message
 * line, a header shown only when plavioSignedIn is false, and the PlavioAccountSection, followed
 * by a profile-photo dialog and a name dialog. The class holds no state of its own: every toggle
 * and draft lives in MutableState values supplied by the caller, so reading them here subscribes
 * this composable to their changes and writing them from click handlers recomposes it. The paths
 * that change a photo or name through repository.settings then add one to refreshTickDelegate,
 * which lets the owner of that counter notice the change.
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmelix.app.R
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.launch

/** Scaffold content of [AccountScreen]: status messages, header, account section and dialogs. */
class AccountScreenBody(
    private val plavioSignedIn: Boolean,
    private val repository: StreamRepository,
    private val errorDelegate: MutableState<String?>,
    private val messageDelegate: MutableState<String?>,
    private val profileName: String,
    private val showPickerDelegate: MutableState<Boolean>,
    private val refreshTickDelegate: MutableState<Int>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val avatarSetting: String,
    private val editingNameDelegate: MutableState<Boolean>,
    private val nameDraftDelegate: MutableState<String>,
    private val onOpenBackup: () -> Unit = {},
) {
  // The operator form lets an instance be called like a function, receiving the padding that the
  // surrounding layout hands to its content.
  @Composable
  operator fun invoke(
    padding: PaddingValues,
  ) {
      // The outer padding comes before verticalScroll, so it shrinks the viewport and stays fixed.
      // The 16.dp padding comes after it, so it belongs to the scrolled content and moves with it.
      Column(
          modifier = Modifier.fillMaxSize()
              .padding(padding)
              .verticalScroll(rememberScrollState())
              .padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        // Each status line is composed only while its state is non-null. Both can show at once,
        // with the error above the message, and nothing here clears them.
        errorDelegate.value?.let {
          Text(
              text = it,
              color = MaterialTheme.colorScheme.error,
              style = MaterialTheme.typography.bodyMedium,
              textAlign = TextAlign.Center,
              modifier = Modifier.fillMaxWidth(),
          )
        }
        messageDelegate.value?.let {
          Text(
              text = it,
              color = MaterialTheme.colorScheme.primary,
              style = MaterialTheme.typography.bodyMedium,
              textAlign = TextAlign.Center,
              modifier = Modifier.fillMaxWidth(),
          )
        }
        // The logo and tappable name header appear only for a user who is not signed in to Plavio.
        if (!plavioSignedIn) {
          Column(
              modifier = Modifier.fillMaxWidth(),
              horizontalAlignment = Alignment.CenterHorizontally,
              verticalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            Image(
                painter = painterResource(R.drawable.weave_mark),
                contentDescription = null,
                modifier = Modifier.size(88.dp),
            )
            // A blank profile name, including whitespace only, falls back to a generic title. A tap
            // opens the name dialog with the current name as its draft.
            Text(
                text = if (profileName.isBlank()) "Your account" else profileName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.clickable {
                  // The draft is reset from the stored name before the dialog opens, so a draft
                  // left behind by an earlier Cancel never reappears.
                  nameDraftDelegate.value = profileName
                  editingNameDelegate.value = true
                },
            )
          }
        }
        // The arguments are positional. The first callback opens the photo dialog below by setting
        // its flag, and the second only bumps the refresh counter.
        PlavioAccountSection(
            repository,
            {
              showPickerDelegate.value = true
            },
            {
              refreshTickDelegate.value = refreshTickDelegate.value + 1
            },
            onOpenBackup,
        )
        // The dialog stays composed for as long as the flag is true. Every option inside it, and
        // Cancel, clears the flag as its first step.
        if (showPickerDelegate.value) {
          AlertDialog(
              onDismissRequest = {
                showPickerDelegate.value = false
              },
              title = {
                Text("Profile photo", fontWeight = FontWeight.SemiBold)
              },
              text = {
                val context = LocalContext.current
                val scope = rememberCoroutineScope()
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                  TextButton(
                      modifier = Modifier.fillMaxWidth(),
                      onClick = {
                        showPickerDelegate.value = false
                        photoPicker.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly
                            )
                        )
                      },
                  ) {
                    Text("Upload photo")
                  }
                  // The button is enabled only for a non-blank avatarSetting, so an empty or
                  // whitespace-only value greys it out.
                  TextButton(
                      modifier = Modifier.fillMaxWidth(),
                      enabled = avatarSetting.isNotBlank(),
                      onClick = onClick@{
                        // The flag is cleared before any work starts, so the dialog closes whether
                        // or not the save below succeeds.
                        showPickerDelegate.value = false
                        // The value is captured at click time, and the blank check repeats the
                        // enabled guard. A click that still arrives with a blank setting only
                        // closes the dialog.
                        val pick = avatarSetting
                        if (pick.isBlank()) return@onClick
                        scope.launch {
                          // This suspends inside the remembered scope. Its Boolean result alone
                          // decides which toast appears.
                          val saved = saveCredentialPhoto(context, pick)
                          // On success the code shows a toast and bumps the counter. On failure it
                          // only shows a toast, and the counter is left unchanged.
                          if (saved) {
                            android.widget.Toast.makeText(
                                    context,
                                    "Profile photo updated",
                                    android.widget.Toast.LENGTH_SHORT,
                                )
                                .show()
                            refreshTickDelegate.value = refreshTickDelegate.value + 1
                          } else {
                            android.widget.Toast.makeText(
                                    context,
                                    "Couldn't load that photo",
                                    android.widget.Toast.LENGTH_SHORT,
                                )
                                .show()
                          }
                        }
                      },
                  ) {
                    Text("Use photo from the source you linked")
                  }
                  TextButton(
                      modifier = Modifier.fillMaxWidth(),
                      onClick = {
                        showPickerDelegate.value = false
                        scope.launch {
                          // Writes an empty string as the photo setting. The counter is bumped
                          // only after this suspend call returns, so a throwing write leaves it
                          // unchanged.
                          repository.settings.setProfilePhoto("")
                          refreshTickDelegate.value = refreshTickDelegate.value + 1
                        }
                      },
                  ) {
                    Text("Remove photo", color = MaterialTheme.colorScheme.error)
                  }
                  // The preset avatars, with the phone picker and their own remove action.
                  AccountAvatarContent(photoPicker, repository, avatarSetting, showPickerDelegate, refreshTickDelegate)
                }
              },
              confirmButton = {},
              dismissButton = {
                TextButton(
                    onClick = {
                      showPickerDelegate.value = false
                    }
                ) {
                  Text("Cancel")
                }
              },
          )
        }
        // The name dialog shows while the editing flag is true. The text field edits only the
        // draft, so Cancel or an outside dismiss leaves the stored name as it was.
        if (editingNameDelegate.value) {
          AlertDialog(
              onDismissRequest = {
                editingNameDelegate.value = false
              },
              title = {
                Text("Your name", fontWeight = FontWeight.SemiBold)
              },
              text = {
                OutlinedTextField(
                    value = nameDraftDelegate.value,
                    onValueChange = {
                      nameDraftDelegate.value = it
                    },
                    singleLine = true,
                    label = { Text("Name") },
                )
              },
              confirmButton = {
                val scope = rememberCoroutineScope()
                TextButton(
                    onClick = {
                      scope.launch {
                        // The draft is stored exactly as typed, with no trimming or blank check.
                        // Closing and bumping the counter happen only after the write returns, so
                        // the dialog stays open while saving and stays open if the write throws.
                        repository.settings.setProfileName(nameDraftDelegate.value)
                        editingNameDelegate.value = false
                        refreshTickDelegate.value = refreshTickDelegate.value + 1
                      }
                    }
                ) {
                  Text("Save")
                }
              },
              dismissButton = {
                TextButton(
                    onClick = {
                      editingNameDelegate.value = false
                    }
                ) {
                  // Cancel just clears the flag. The draft keeps its text, but the next tap on the
                  // header overwrites it with the stored name.
                  Text("Cancel")
                }
              },
          )
        }
      }
  }
}
