/*
 * Keeps the profile list from the database as Compose state and holds three pieces of dialog state
 * (editing, deleting, showCreate) that it passes, along with the manager, context and scope, into
 * ProfilesScreenContent. Taps in the list set that state. This function then shows the matching
 * dialog over the content. Each dialog clears its own state first and then launches createProfile,
 * renameProfile or deleteProfile in the screen's coroutine scope. ProfileItem draws one row
 * through ItemContent, ProfileRowCard draws a single card, and ProfileEditDialog collects a name
 * and an avatar key for both create and edit.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.DatabaseProvider
import com.zenmelix.app.data.ProfilesManager
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.db.ProfileRow
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The local profiles: switch (the app restarts into the profile), make default (the app opens
 * into it), create, rename or re-avatar, and delete. Each profile keeps its own library rows in the
 * database, so the list is read from and written to the app's database through [ProfilesManager].
 */
@Composable
fun ProfilesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = LocalPalette.current
    // Each remember without keys runs once while the screen stays in composition, so
    // recompositions reuse one database handle, one settings store and one manager.
    val db = remember { DatabaseProvider.get(context) }
    val settings = remember { SettingsStore(context.applicationContext) }
    val manager = remember { ProfilesManager(db, settings) }
    // The flow is remembered so that recompositions keep one collection rather than subscribing
    // again; until its first emission the list is empty.
    val profiles = remember { db.profileDao().observeAll() }.collectAsState(initial = emptyList())
    // This is read once when the screen enters composition and is not updated while the screen is
    // shown, so the active marker and the wasActive check below both use this value.
    val activeId = remember { settings.getActiveProfileId() }
    // The database flag follows setDefault at once; the stored id covers the moment before the
    // first read.
    val defaultId = profiles.value.firstOrNull { it.isDefault }?.id ?: settings.getDefaultProfileId()
    // A non-null row opens the edit dialog for that row; null means the dialog is closed.
    val editing = remember { mutableStateOf<ProfileRow?>(null) }
    // A non-null row opens the delete confirmation for that row.
    val deleting = remember { mutableStateOf<ProfileRow?>(null) }
    val showCreate = remember { mutableStateOf(false) }

    // The receiver scope of GlowBackground's content lambda is handed on to Content as this.
    GlowBackground {
        // The same state objects are passed down, so a tap inside the list that sets editing,
        // deleting or showCreate recomposes this function and opens the matching dialog.
        ProfilesScreenContent(
            profiles, activeId, defaultId, manager, context, scope, palette, onBack, editing, deleting, showCreate,
        ).Content(this)
    }

    if (showCreate.value) {
        // A new profile starts with the first avatar no profile uses yet.
        val used = profiles.value.map { it.avatarKey }.toSet()
        // Example with keys a, b, c where profiles use a and c: the dialog starts on b; if every
        // key is used it starts on a, the first key. The dialog is closed before the launch, and
        // the launch runs in a scope that is cancelled if the screen leaves composition.
        ProfileEditDialog(
            title = "New profile",
            initialName = "",
            initialAvatar = ProfileAvatars.KEYS.firstOrNull { it !in used } ?: ProfileAvatars.KEYS.first(),
            palette = palette,
            onDismiss = { showCreate.value = false },
            onSave = { name, avatar ->
                showCreate.value = false
                scope.launch { createProfile(manager, name, avatar) }
            },
        )
    }

    // The captured row is the one tapped, so renameProfile gets that row as it was at the tap,
    // with the new name and avatar.
    editing.value?.let { profile ->
        ProfileEditDialog(
            title = "Edit profile",
            initialName = profile.name,
            initialAvatar = profile.avatarKey,
            palette = palette,
            onDismiss = { editing.value = null },
            onSave = { name, avatar ->
                editing.value = null
                scope.launch { renameProfile(manager, profile, name, avatar) }
            },
        )
    }

    // wasActive compares against the activeId read at screen start; it adds the restart sentence
    // to the text and is passed on to deleteProfile.
    deleting.value?.let { profile ->
        val wasActive = profile.id == activeId
        // Confirm clears deleting before launching the delete, so the dialog closes at once
        // whether or not the delete finishes.
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    scope.launch { deleteProfile(manager, profile, wasActive, context) }
                }) { Text("Delete", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel", color = textSecondary) } },
            title = { Text("Delete ${profile.name}?", color = textPrimary) },
            text = {
                Text(
                    "Its library, lists, watched state and Continue Watching are deleted too." +
                        if (wasActive) " The app restarts in the default profile." else "",
                    color = textSecondary,
                )
            },
        )
    }
}

/** One profile of the list, built from [ItemContent] for this single row. */
@Composable
internal fun LazyItemScope.ProfileItem(
    p: ProfileRow,
    activeId: String,
    defaultId: String,
    manager: ProfilesManager,
    context: Context,
    scope: CoroutineScope,
    profiles: State<List<ProfileRow>>,
    editing: MutableState<ProfileRow?>,
    deleting: MutableState<ProfileRow?>,
) {
    // ItemContent gets a list holding only this row, so index 0 in Content is always p; the full
    // profiles state still goes in next to it.
    with(ItemContent(listOf(p), activeId, defaultId, manager, context, scope, profiles, editing, deleting)) {
        Content(0)
    }
}

/**
 * A profile card: avatar, name and state; a tap switches to it. The star makes it the profile the
 * app opens into, the pencil edits it, the bin deletes it (hidden for the last profile).
 */
@Composable
internal fun ProfileRowCard(
    row: ProfileRow,
    isActive: Boolean,
    isDefault: Boolean,
    canDelete: Boolean,
    onSetActive: () -> Unit,
    onEdit: () -> Unit,
    onLaunch: () -> Unit,
    onDelete: () -> Unit,
) {
    // The palette is read here, not passed in, so the card follows whatever LocalPalette provides
    // where it is composed.
    val palette = LocalPalette.current
    // The modifier order matters: clip comes before background and clickable, so the fill and the
    // ripple follow the rounded corners, and padding comes last, so the padded area is part of the
    // tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (isActive) palette.accent.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.05f))
            .clickable(onClick = onSetActive)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ProfileAvatars.res maps the stored key to a drawable, and Crop fills the 44dp circle.
        // The description is null because the name sits right beside the avatar.
        Image(
            painter = painterResource(ProfileAvatars.res(row.avatarKey)),
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the text column all the width the avatar and icon buttons leave, so a
        // long name ellipsizes instead of pushing the buttons off the card.
        Column(Modifier.weight(1f)) {
            Text(
                row.name,
                color = textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Example: active and default gives "In use · Opens at start", active only gives "In
            // use", and neither gives an empty string, which the next Text replaces with "Tap to
            // switch".
            val state = listOfNotNull(
                "In use".takeIf { isActive },
                "Opens at start".takeIf { isDefault },
            ).joinToString(" · ")
            Text(
                state.ifEmpty { "Tap to switch" },
                color = if (isActive) palette.accent else textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The star's handler is onLaunch. The star is disabled while this profile is already the
        // default, so tapping a filled star does nothing.
        IconButton(onClick = onLaunch, enabled = !isDefault) {
            Icon(
                if (isDefault) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = if (isDefault) "Default profile" else "Make default",
                tint = if (isDefault) palette.accent else textSecondary,
            )
        }
        IconButton(onClick = onEdit) {
            Icon(Icons.Filled.Edit, contentDescription = "Edit", tint = textSecondary)
        }
        // The caller decides canDelete. When it is false the bin button is not composed at all, so
        // the row has only the star and the pencil.
        if (canDelete) {
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = textSecondary)
            }
        }
    }
}

/** Name and avatar of a profile; Save hands both on, a blank name is not accepted. */
@Composable
private fun ProfileEditDialog(
    title: String,
    initialName: String,
    initialAvatar: String,
    palette: AppPalette,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    // The dialog leaves composition when it closes, so the next time it opens these states start
    // again from the initial values.
    val name = remember { mutableStateOf(initialName) }
    val avatar = remember { mutableStateOf(initialAvatar) }
    // Save hands on the trimmed name, so "  Kim " is saved as "Kim". The button is disabled while
    // the name is blank, which also blocks names made only of spaces.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(name.value.trim(), avatar.value) },
                enabled = name.value.isNotBlank(),
            ) { ProfileEditSaveText(palette) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = textSecondary) } },
        title = { Text(title, color = textPrimary) },
        text = {
            Column {
                // The text is capped at 30 characters on every edit, before trimming, so a pasted
                // 40-character name keeps only its first 30.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(30) },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        cursorColor = palette.accent,
                        focusedBorderColor = palette.accent,
                    ),
                )
                Spacer(Modifier.height(14.dp))
                Text("Avatar", color = textSecondary, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // The fixed 196dp height bounds the lazy grid inside the dialog's column, so it
                // lays out four columns and scrolls within that height when there are more
                // avatars.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.height(196.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each cell is keyed by its avatar key string, and the selected avatar's state
                    // goes to every cell so a cell can show the selection and change it.
                    items(ProfileAvatars.KEYS.size, key = { ProfileAvatars.KEYS[it] }) { index ->
                        ProfileAvatarItem(ProfileAvatars.KEYS, index, palette, avatar)
                    }
                }
            }
        },
    )
}
