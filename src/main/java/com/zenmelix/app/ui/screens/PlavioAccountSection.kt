/*
 * Builds the account part of the account screen as one composable whose `remember`ed states drive
 * every form, together with the non-composable helpers that its buttons call. The `mode` state
 * picks the card that shows: sign-in or create, reset request, reset verify, or the signed-in view
 * with a possible restore offer. Buttons set `busy` and clear the messages at once, then launch a
 * coroutine on the composition's scope. That coroutine later clears `busy`, writes `notice` or
 * `error`, and bumps `refreshTick` so that values keyed on it are read again. A separate suspend
 * helper turns an avatar choice (a web address, a preset or the current photo) into the stored
 * profile photo.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.cloud.PlavioAccountManager
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.ProfileAvatarImage
import com.zenmelix.app.ui.components.profileAvatarPreset
import com.zenmelix.app.ui.theme.textSecondary
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The Plavio account part of [AccountScreen]: the sign-in, create-account and password-reset
 * forms while signed out; the profile, cloud backup, auto-backup, password change and sign-out
 * while signed in. [onPickPhoto] opens the screen's photo dialog; [onAccountChanged] tells the
 * screen to re-read the account state; [onOpenBackup] opens the backup-to-a-file screen.
 */
@Composable
fun PlavioAccountSection(
    repository: StreamRepository,
    onPickPhoto: () -> Unit,
    onAccountChanged: () -> Unit,
    onOpenBackup: () -> Unit = {},
) {
    // The manager is keyed on the repository, so passing a different repository builds a new
    // manager. The states below keep their values across recompositions.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val manager = remember(repository) { PlavioAccountManager(context, repository) }
    // Chosen only once, at first composition. Later moves between modes come from the buttons,
    // from `afterAuth` and from the sign-out effect below.
    val mode = remember { mutableStateOf(if (manager.isSignedIn()) Mode.SignedIn else Mode.SignIn) }
    // Filled in from the account's stored email, or empty when there is none. The same state backs
    // the email field in the sign-in, create and reset forms.
    val email = remember { mutableStateOf(manager.email.orEmpty()) }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val resetCode = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumped by finished actions. Each value held in `remember(refreshTick.value)` is read again
    // from the manager or the settings when it changes.
    val refreshTick = remember { mutableStateOf(0) }
    // Seconds left before the reset code can be sent again. Zero means resending is allowed.
    val resendIn = remember { mutableStateOf(0) }
    val showPassword = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }
    val showResetPassword = remember { mutableStateOf(false) }
    val showNewPassword = remember { mutableStateOf(false) }
    val confirmOverwrite = remember { mutableStateOf(false) }
    val changeOpen = remember { mutableStateOf(false) }
    val pwDone = remember { mutableStateOf(false) }
    val pwBusy = remember { mutableStateOf(false) }
    val newPassword = remember { mutableStateOf("") }
    val usernameOpen = remember { mutableStateOf(false) }
    val usernameDraft = remember { mutableStateOf("") }
    // Read from the settings once and then kept in sync by the auto-backup row.
    val autoBackup = remember { mutableStateOf(repository.settings.autoBackupEnabled) }

    // The screen follows every change of the sign-in state, whichever action made it.
    val signedIn = remember(refreshTick.value) { manager.isSignedIn() }
    // Runs at first composition and again each time `signedIn` flips, so `onAccountChanged` also
    // fires once on entry. It only ever moves the mode back to `SignIn`. Moving to a signed-in
    // mode is left to the actions.
    LaunchedEffect(signedIn) {
        if (!signedIn && (mode.value == Mode.SignedIn || mode.value == Mode.WelcomeBack)) mode.value = Mode.SignIn
        onAccountChanged()
    }

    // Counts the resend cooldown down once a second.
    LaunchedEffect(resendIn.value) {
        // The effect is keyed on the value itself, so each decrement restarts it. Setting 30 gives
        // 30 one-second steps down to 0, where the effect does nothing. A change made during the
        // delay cancels that wait and starts a fresh one.
        if (resendIn.value > 0) {
            delay(1_000)
            resendIn.value = resendIn.value - 1
        }
    }

    // The states and effects above are created before this check, so they still exist and run when
    // only the message below shows.
    if (!PlavioAccountManager.isConfigured()) {
        Text("Plavio accounts are not available in this build.", color = textSecondary)
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        // Error and notice sit above whichever card the mode selects, so each action's outcome
        // shows in the same place.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        notice.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }

        // Each branch draws one card set. Reset and sign-in share the `email` and `password`
        // states, so text typed in one carries over to the other.
        when (mode.value) {
            // Sign-in and account creation share one card. Create mode adds the user name and
            // confirm-password fields and changes the title and the button's label.
            Mode.SignIn, Mode.Create -> GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        if (mode.value == Mode.SignIn) "Sign in to Plavio" else "Create a Plavio account",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Back up your addons, library and settings to your account and bring them to any device.",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    EmailField(email)
                    if (mode.value == Mode.Create) {
                        OutlinedTextField(
                            value = username.value,
                            onValueChange = { username.value = it },
                            label = { Text("User name") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    PasswordField(password, "Password", showPassword.value) { ShowPasswordToggle(showPassword) }
                    if (mode.value == Mode.Create) {
                        PasswordField(confirm, "Confirm password", showConfirm.value) { ShowConfirmToggle(showConfirm) }
                    }
                    // A password mismatch is caught here before any coroutine starts. `busy` is
                    // set before the launch so that the button turns disabled in this same frame.
                    Button(
                        onClick = {
                            error.value = null
                            notice.value = null
                            if (mode.value == Mode.Create && confirm.value != password.value) {
                                error.value = "The passwords don't match."
                                return@Button
                            }
                            busy.value = true
                            scope.launch {
                                // The branch follows the mode as it stands when the coroutine
                                // begins running.
                                if (mode.value == Mode.SignIn) {
                                    signInAndFinish(manager, email, password, scope, onAccountChanged, busy, notice, mode, refreshTick, error)
                                } else {
                                    signUpAndFinish(manager, email, password, username, scope, onAccountChanged, busy, notice, mode, refreshTick, error)
                                }
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { SignInButtonLabel(busy, mode) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Switches between sign-in and create. Only the error is cleared, so the
                        // typed email and password stay in their fields.
                        TextButton(onClick = {
                            error.value = null
                            setMode(mode, if (mode.value == Mode.SignIn) Mode.Create else Mode.SignIn)
                        }) { ModeSwitchLabel(mode) }
                        Spacer(Modifier.weight(1f))
                        if (mode.value == Mode.SignIn) {
                            TextButton(onClick = {
                                error.value = null
                                setMode(mode, Mode.ResetRequest)
                            }) { Text("Forgot password?") }
                        }
                    }
                }
            }

            Mode.ResetRequest -> GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Reset your password", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text("We'll email you a code to set a new password.", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    EmailField(email)
                    // On success the helper moves the mode on to the reset-verify card and starts
                    // the resend cooldown through `resendIn`.
                    Button(
                        onClick = {
                            error.value = null
                            busy.value = true
                            scope.launch { requestPasswordResetAction(manager, email, busy, resendIn, mode, error) }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { SendCodeLabel(busy) }
                    TextButton(onClick = { setMode(mode, Mode.SignIn) }) { Text("Back to sign in") }
                }
            }

            Mode.ResetVerify -> GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Enter the code", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // Shows the email that was typed on the request card, since both cards use the
                    // same state.
                    Text("We sent a code to ${email.value}.", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(
                        value = resetCode.value,
                        onValueChange = { resetCode.value = it },
                        label = { Text("Code") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The new password goes into the same `password` state as the sign-in field,
                    // so it stays filled after a reset returns to sign-in.
                    PasswordField(password, "New password", showResetPassword.value) { PasswordVisibilityToggleContent(showResetPassword) }
                    Button(
                        onClick = {
                            error.value = null
                            busy.value = true
                            scope.launch { setNewPassword(manager, email, resetCode, password, busy, mode, notice, error) }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { SetNewPasswordButtonLabel(busy) }
                    Row {
                        // Resending does not set `busy`. It is enabled only when the cooldown has
                        // reached 0 and no other action is running.
                        TextButton(
                            onClick = {
                                error.value = null
                                scope.launch { requestResetCode(manager, email, resendIn, error) }
                            },
                            enabled = resendIn.value == 0 && !busy.value,
                        ) { ResendCodeButtonLabel(resendIn) }
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { setMode(mode, Mode.SignIn) }) { Text("Back to sign in") }
                    }
                }
            }

            Mode.SignedIn, Mode.WelcomeBack -> {
                // Read on every recomposition: the photo dialog bumps the screen's counter, not this one.
                val avatarSetting = repository.settings.profileAvatar
                // These three values are keyed on `refreshTick`, so backups, profile saves and
                // sign-ins that bump it show their changes here.
                val photoFile = remember(refreshTick.value) { repository.settings.profilePhotoFile() }
                // The account's user name comes first. The user name in the local settings is the
                // fallback.
                val accountName = remember(refreshTick.value) { manager.username ?: repository.settings.profileUserName }
                val lastBackup = remember(refreshTick.value) { manager.lastBackupAt }
                GlassCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // When no image is available, the fallback label is the first character of
                        // the name, or else of the email, in upper case. A name "mia" gives "M",
                        // and with neither set the label is null.
                        ProfileAvatarImage(
                            avatarSetting = avatarSetting,
                            file = photoFile,
                            modifier = Modifier.size(64.dp).clickable(onClick = onPickPhoto),
                            fallbackLabel = (accountName ?: manager.email)?.firstOrNull()?.uppercase(),
                        )
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(accountName ?: "Plavio account", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                            manager.email?.let { Text(it, color = textSecondary, style = MaterialTheme.typography.bodySmall) }
                        }
                        // The dialog's draft starts from the name shown now, or empty if there is
                        // none.
                        TextButton(onClick = {
                            usernameDraft.value = accountName.orEmpty()
                            usernameOpen.value = true
                        }) { Text("Edit name") }
                    }
                }
                // This card shows only after `afterAuth` has found a cloud backup for a fresh
                // sign-in.
                if (mode.value == Mode.WelcomeBack) {
                    GlassCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Welcome back", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                            Text("Your account has a cloud backup. Restore it to this device?", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                            Row {
                                // The mode is set back to `SignedIn` before the restore launches,
                                // so the welcome card is gone while the restore runs.
                                Button(
                                    onClick = {
                                        error.value = null
                                        busy.value = true
                                        mode.value = Mode.SignedIn
                                        scope.launch { restoreAccountBackup(manager, onAccountChanged, busy, notice, refreshTick, error) }
                                    },
                                    enabled = !busy.value,
                                ) { Text("Restore") }
                                Spacer(Modifier.width(8.dp))
                                // Declining only hides the card. The restore stays available from
                                // the row below.
                                TextButton(onClick = { mode.value = Mode.SignedIn }) { Text("Not now") }
                            }
                        }
                    }
                }
                // Each lambda is one row of the group. The auto-backup and change-password rows
                // are built by helper objects and then invoked.
                SettingsGroup(
                    {
                        // A `lastBackup` of 0 or below means no recorded backup. Any other value
                        // is shown with a medium date and a short time in the device locale. A tap
                        // is ignored while an action is busy, and the backup starts without
                        // overwrite, so a larger cloud backup opens the prompt.
                        SettingsNavRow(
                            icon = Icons.Filled.CloudUpload,
                            title = "Back up now",
                            subtitle = if (lastBackup > 0) {
                                "Last backup ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(lastBackup))}"
                            } else {
                                "Not backed up from this device yet"
                            },
                            onClick = {
                                if (!busy.value) runBackup(scope, error, busy, manager, notice, refreshTick, confirmOverwrite, overwrite = false)
                            },
                        )
                    },
                    {
                        // The restore starts at once from this row, with no confirmation step. The
                        // tap is ignored while `busy` is set.
                        SettingsNavRow(
                            icon = Icons.Filled.CloudDownload,
                            title = "Restore from cloud",
                            subtitle = "Replace this device's data with your cloud backup",
                            onClick = {
                                if (!busy.value) {
                                    error.value = null
                                    busy.value = true
                                    scope.launch { restoreAccountBackup(manager, onAccountChanged, busy, notice, refreshTick, error) }
                                }
                            },
                        )
                    },
                    { AutoBackupToggle(repository.settings, autoBackup)() },
                    {
                        SettingsNavRow(
                            icon = Icons.Filled.Save,
                            title = "Backup to a file",
                            subtitle = "An encrypted file you keep yourself",
                            onClick = onOpenBackup,
                        )
                    },
                    { ChangePasswordRow(pwDone, changeOpen)() },
                )
                // The inline change-password panel uses its own `pwBusy` flag, so the other
                // buttons stay usable while it runs.
                if (changeOpen.value) {
                    GlassCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            PasswordField(newPassword, "New password", showNewPassword.value) { ShowNewPasswordToggle(showNewPassword)() }
                            Button(
                                onClick = {
                                    error.value = null
                                    pwBusy.value = true
                                    scope.launch {
                                        // The callback gets null on success. In that case the
                                        // panel closes, its field is emptied, and `pwDone` is set
                                        // for the row. A failure string goes to the shared error
                                        // line.
                                        changePasswordAndReport(manager, newPassword.value) { failure ->
                                            pwBusy.value = false
                                            if (failure == null) {
                                                pwDone.value = true
                                                changeOpen.value = false
                                                newPassword.value = ""
                                            } else {
                                                error.value = failure
                                            }
                                        }
                                    }
                                },
                                enabled = !pwBusy.value,
                                modifier = Modifier.fillMaxWidth(),
                            ) { with(PasswordUpdateLabel(pwBusy)) { invoke() } }
                        }
                    }
                }
                // Clears both messages first, then disables itself through `busy` until the sync
                // helper clears it.
                Button(
                    onClick = {
                        error.value = null
                        notice.value = null
                        busy.value = true
                        scope.launch { runSyncNow(manager, busy, notice, refreshTick, error) }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { SyncNowButtonContent(busy) }
                // The click handler is built as an object from the same states, rather than as an
                // inline lambda.
                OutlinedButton(
                    onClick = SignOutButtonClick(scope, busy, notice, manager, refreshTick, error, mode),
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Sign out") }
            }
        }
    }

    // Opened by `runBackup` when the upload was refused. The dialog is drawn outside the column,
    // so it overlays the whole section.
    if (confirmOverwrite.value) {
        AlertDialog(
            onDismissRequest = { confirmOverwrite.value = false },
            title = { Text("Replace your cloud backup?") },
            text = { Text("Your cloud backup holds more than this device, or can't be read. Backing up now replaces it with this device's data.") },
            confirmButton = { BackupButton(scope, manager, confirmOverwrite, error, busy, notice, refreshTick)() },
            dismissButton = { TextButton(onClick = { confirmOverwrite.value = false }) { Text("Cancel") } },
        )
    }
    // Editing the name happens in a dialog. Saving passes the draft to `ProfileSaver`, which
    // reports through `busy`, `notice` and `error` like the other actions.
    if (usernameOpen.value) {
        AlertDialog(
            onDismissRequest = { usernameOpen.value = false },
            title = { Text("User name") },
            text = {
                OutlinedTextField(
                    value = usernameDraft.value,
                    onValueChange = { usernameDraft.value = it },
                    singleLine = true,
                    label = { Text("User name") },
                )
            },
            confirmButton = {
                UsernameSaveButton(
                    onSaveProfile = { name ->
                        error.value = null
                        busy.value = true
                        scope.launch { ProfileSaver(manager, name, busy, notice, refreshTick, error).save() }
                    },
                    usernameDraft = usernameDraft,
                    usernameOpen = usernameOpen,
                )()
            },
            dismissButton = { TextButton(onClick = { usernameOpen.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Writes every keystroke straight into the shared email state and asks for the email keyboard
 * layout.
 */
@Composable
private fun EmailField(email: MutableState<String>) {
    OutlinedTextField(
        value = email.value,
        onValueChange = { email.value = it },
        label = { Text("Email") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The `visible` flag switches between plain and masked text, and the `toggle` composable is placed
 * as the trailing icon.
 */
@Composable
private fun PasswordField(value: MutableState<String>, label: String, visible: Boolean, toggle: @Composable () -> Unit) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = toggle,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The eye icon of a password field: shows whether the password is visible and flips it on tap. */
@Composable
internal fun PasswordVisibilityToggle(visible: Boolean, onToggle: () -> Unit) {
    // The icon shows what a tap will do. A visible password shows the crossed-out eye.
    IconButton(onClick = onToggle) {
        Icon(
            if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (visible) "Hide password" else "Show password",
        )
    }
}

/**
 * The one-line setters below each assign a single state, so callers can pass a change without
 * writing a lambda.
 */
internal fun setMode(mode: MutableState<Mode>, value: Mode) { mode.value = value }

internal fun setNotice(notice: MutableState<String?>, value: String?) { notice.value = value }

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun setShowPassword(showPassword: MutableState<Boolean>, value: Boolean) { showPassword.value = value }

internal fun setShowConfirm(showConfirm: MutableState<Boolean>, value: Boolean) { showConfirm.value = value }

/** Ends a busy account action with the failure's message. */
internal fun fail(busy: MutableState<Boolean>, error: MutableState<String?>, failure: Throwable) {
    // Clearing `busy` first re-enables the buttons that this action had disabled.
    busy.value = false
    // A throwable without a message still produces readable text.
    error.value = failure.message ?: "Something went wrong. Please try again."
}

/** Ends a busy backup action with a failure status. */
internal fun fail(busy: MutableState<Boolean>, status: MutableState<Pair<Boolean, String>?>, message: String) {
    // In the status pair, `false` marks a failure, and the second value is the text to display.
    busy.value = false
    status.value = false to message
}

/**
 * After a sign-in or a sign-up that signed in: the form gives way to the account, the screen
 * re-reads it, and an account that already has a cloud backup is offered a restore.
 */
internal fun afterAuth(
    scope: CoroutineScope,
    manager: PlavioAccountManager,
    onAccountChanged: () -> Unit,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    mode: MutableState<Mode>,
    refreshTick: MutableState<Int>,
    error: MutableState<String?>,
) {
    // Runs in the order given: stop busy, replace messages, show the signed-in view, then bump the
    // counter so that `signedIn` and the account values are read again.
    busy.value = false
    error.value = null
    notice.value = "Signed in."
    mode.value = Mode.SignedIn
    refreshTick.value += 1
    onAccountChanged()
    // The backup check runs after the signed-in view is already showing. It only switches to
    // `WelcomeBack` if the mode is still `SignedIn`, so a sign-out or a restore started in the
    // meantime is not overridden. A failed check counts as no backup.
    scope.launch {
        if (manager.hasCloudBackup().getOrDefault(false) && mode.value == Mode.SignedIn) mode.value = Mode.WelcomeBack
    }
}

/**
 * Backs up to the account. Without [overwrite], a cloud backup holding more than this device
 * opens the overwrite prompt instead of being replaced.
 */
internal fun runBackup(
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    manager: PlavioAccountManager,
    notice: MutableState<String?>,
    refreshTick: MutableState<Int>,
    confirmOverwrite: MutableState<Boolean>,
    overwrite: Boolean,
) {
    // Messages are cleared and `busy` is set before the launch, so a second tap in the same frame
    // sees the busy state.
    error.value = null
    notice.value = null
    busy.value = true
    scope.launch {
        // The result is true when the upload happened. False means the manager declined to replace
        // the cloud copy, which opens the overwrite prompt, and a retry through that prompt passes
        // `overwrite` as true.
        manager.backupNow(force = overwrite).fold(
            onSuccess = { uploaded ->
                busy.value = false
                if (uploaded) {
                    notice.value = "Backed up just now."
                    refreshTick.value += 1
                } else {
                    confirmOverwrite.value = true
                }
            },
            onFailure = { fail(busy, error, it) },
        )
    }
}

/** Signs out from the signed-in view: the form returns and the screen follows the new state. */
internal fun signOutFromSignedInView(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    manager: PlavioAccountManager,
    refreshTick: MutableState<Int>,
    error: MutableState<String?>,
    mode: MutableState<Mode>,
) {
    // Only the error is cleared here. The notice is left for `signOutAndReset` to set.
    error.value = null
    busy.value = true
    // `busy` is cleared only after `signOutAndReset` returns. The change of sign-in state then
    // reaches the effect in the section through `refreshTick`.
    scope.launch {
        signOutAndReset(manager, mode, notice, refreshTick)
        busy.value = false
    }
}

/** Saves a picked image as the profile photo. */
internal suspend fun savePhoto(context: Context, uri: Uri, repository: StreamRepository): Boolean =
    SavePhotoCoroutine(context, uri, repository).invoke()

/**
 * Makes the current avatar choice the profile photo: a web address is downloaded, a preset avatar
 * is copied, and an existing photo is kept. False when there is nothing usable.
 */
internal suspend fun saveCredentialPhoto(context: Context, pick: String): Boolean = withContext(Dispatchers.IO) {
    // Settings are built from the application context. The whole function runs on the IO
    // dispatcher, because it may download and decode images.
    val settings = SettingsStore(context.applicationContext)
    // Any exception, whether from the network, a decode or storage, turns into false through
    // `getOrDefault`.
    runCatching {
        // The bytes come from one of three sources: an http or https address is downloaded,
        // "photo" reads the stored photo, and any other value is looked up as a preset avatar. A
        // null at any step ends with false.
        val bytes = when {
            pick.startsWith("https://") || pick.startsWith("http://") -> downloadPhoto(pick)
            pick == "photo" -> settings.readProfilePhotoBytes()
            else -> profileAvatarPreset(pick)?.let { preset ->
                BitmapFactory.decodeResource(context.resources, preset.resId)?.let { bitmap ->
                    ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }.toByteArray()
                }
            }
        } ?: return@runCatching false
        // Only a decodable image replaces the photo.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching false
        // The bytes are written before the avatar setting is switched to "photo". Both steps run
        // only after the decode check above has passed.
        settings.writeProfilePhoto(bytes)
        settings.setProfileAvatar("photo")
        true
    }.getOrDefault(false)
}

/**
 * The size limit is 5 MiB, which is 5,242,880 bytes.
 */
private const val MAX_PHOTO_BYTES = 5 * 1024 * 1024

/**
 * The client is built on the first download and then shared. The 20-second call timeout covers the
 * whole request, including reading the body.
 */
private val photoClient: OkHttpClient by lazy {
    OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
}

/**
 * Blocks while the request runs, so it is called only from inside `saveCredentialPhoto`'s IO
 * context. Network errors are thrown to that caller's `runCatching`.
 */
private fun downloadPhoto(url: String): ByteArray? {
    // `use` closes the response on every return path, so the body does not stay open after an
    // early null.
    photoClient.newCall(Request.Builder().url(url).header("User-Agent", "Plavio/0.14.12").build()).execute().use { response ->
        if (!response.isSuccessful) return null
        val body = response.body ?: return null
        // `contentLength()` is -1 when the server declares no length, and -1 passes this check.
        // Only a declared size above the limit is rejected before reading.
        if (body.contentLength() > MAX_PHOTO_BYTES) return null
        val bytes = body.bytes()
        // The size is checked again after reading. A body of 6,000,000 bytes with no declared
        // length is read in full and then rejected here.
        return bytes.takeIf { it.size <= MAX_PHOTO_BYTES }
    }
}
