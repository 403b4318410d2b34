/*
 * Renders an account card: an avatar, three status lines and a chevron, inside a GlassCard whose
 * tap runs onGoToAccount. The class holds only values fixed at construction. On each composition,
 * invoke derives the title, the avatar initial and the sync text from those values. The avatar
 * setting and the photo file are read from SettingsStore and remembered.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.ProfileAvatarImage
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/**
 * anySignedIn decides the title and the avatar initial, while plavioEmail alone decides the second
 * and third lines. With anySignedIn true and no email, the name appears above the sign-in prompt.
 */
internal class SettingsAccountItem(
    private val onGoToAccount: () -> Unit,
    private val anySignedIn: Boolean,
    private val displayName: String?,
    private val settings: SettingsStore,
    private val plavioEmail: String?,
    private val plavioLastSync: String?,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val signedInTitle = displayName ?: "Signed in"
        val displayNameValue = displayName
        // The initial is the upper-cased first character of the name, so a name starting with 'd'
        // gives "D". A null or empty name gives "P". When signed out, the initial is null.
        val avatarInitial = if (anySignedIn) {
            run { val acct = displayNameValue?.firstOrNull()?.toString()?.uppercase() ?: "P";
        acct
    }
        } else null
        // remember has no keys, so each value is read once when the item enters composition. Later
        // changes in the store show only after the item leaves composition and comes back.
        val avatarPrefsVersion = remember { settings.profileAvatar }
        val avatarFile = remember { settings.profilePhotoFile() }
        GlassCard(
            onClick = onGoToAccount,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 5.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProfileAvatarImage(
                    avatarSetting = avatarPrefsVersion,
                    file = avatarFile,
                    modifier = Modifier.size(44.dp),
                    fallbackLabel = avatarInitial,
                )
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text column the space between the avatar and the chevron,
                // so long text is ellipsized instead of pushing the chevron out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (anySignedIn) signedInTitle else "Not signed in",
                        style = MaterialTheme.typography.titleSmall,
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = plavioEmail ?: "Tap to sign in and enable backup & sync",
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // If an email and a last-sync value are both present, a value of "5 min ago"
                    // gives "Synced · 5 min ago". An email with no sync value shows the backup-on
                    // text. With no email, sync is shown as off.
                    Text(
                        text = when {
                            plavioEmail != null ->
                                if (plavioLastSync != null) "Synced · $plavioLastSync"
                                else "Plavio account · backup & sync on"
                            else -> "Backup & sync off"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // A null contentDescription makes accessibility services skip this decorative
                // chevron.
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = textSecondary,
                )
            }
        }
    }
}
