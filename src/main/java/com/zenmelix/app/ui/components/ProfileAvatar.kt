/*
 * Turns a profile's avatar setting string into a circular picture. The setting is either "photo",
 * which points at a file on disk, or "preset:<id>", which the two lookup functions resolve against
 * the fixed preset list. ProfileAvatarImage checks the options in a fixed order: the photo, then
 * the preset, then the text label, then a generic person icon. Whichever comes first wins, and all
 * of them draw inside the same tinted circle.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zenmelix.app.R
import com.zenmelix.app.ui.theme.LocalPalette
import java.io.File

/** Built-in avatars a profile can pick, referenced from settings as "preset:<id>". */
val PRESET_AVATARS: List<PresetAvatar> = listOf(
    PresetAvatar("man_beard", "Man with beard", R.drawable.avatar_man_beard),
    PresetAvatar("man_glasses", "Man with glasses", R.drawable.avatar_man_glasses),
    PresetAvatar("man_cap", "Man with cap", R.drawable.avatar_man_cap),
    PresetAvatar("man_blond", "Blond man", R.drawable.avatar_man_blond),
    PresetAvatar("woman_hijab", "Woman with hijab", R.drawable.avatar_woman_hijab),
    PresetAvatar("woman_longhair", "Woman with long hair", R.drawable.avatar_woman_longhair),
    PresetAvatar("woman_bun", "Woman with bun", R.drawable.avatar_woman_bun),
    PresetAvatar("woman_curly", "Woman with curly hair", R.drawable.avatar_woman_curly),
    PresetAvatar("kid_boy", "Boy", R.drawable.avatar_kid_boy),
    PresetAvatar("kid_pigtails", "Girl with pigtails", R.drawable.avatar_kid_pigtails),
    PresetAvatar("kid_cap", "Kid with cap", R.drawable.avatar_kid_cap),
    PresetAvatar("kid_curly", "Kid with curly hair", R.drawable.avatar_kid_curly),
)

/**
 * Scans the list in order and returns null for an unknown id; if two entries shared an id, the
 * first would win.
 */
fun presetAvatar(id: String): PresetAvatar? = PRESET_AVATARS.firstOrNull { it.id == id }

/**
 * Resolves only when the prefix is present, so "preset:man_cap" finds the cap entry while a bare
 * "man_cap" yields null.
 */
fun profileAvatarPreset(value: String): PresetAvatar? =
    if (value.startsWith("preset:")) presetAvatar(value.removePrefix("preset:")) else null

/**
 * Renders a profile picture for [avatarSetting]: the custom photo when the setting is "photo"
 * and [file] exists, otherwise the selected preset avatar, otherwise [fallbackLabel] as text,
 * or a person icon when that is null. Clips the given [modifier]'s bounds to a circle.
 */
@Composable
fun ProfileAvatarImage(
    avatarSetting: String,
    file: File?,
    modifier: Modifier = Modifier,
    fallbackLabel: String? = null,
) {
    val palette = LocalPalette.current
    // Holds the resolved PresetAvatar, or null for "photo" and any value without the prefix.
    val presetId = profileAvatarPreset(avatarSetting)
    // A photo needs the setting to be exactly "photo" and the file to exist. If the file is
    // missing, the code falls back to the label or icon, because "photo" never yields a preset.
    val displayFile = file?.takeIf { avatarSetting == "photo" && it.exists() }
    // The clip comes after the caller's modifier, so the caller's size sets the circle. The 20%
    // accent tint shows behind the label and icon, and behind any transparent parts of preset art.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(palette.accent.copy(alpha = 0.2f)),
        contentAlignment = Alignment.Center,
    ) {
        when {
            displayFile != null -> {
                val context = LocalContext.current
                // Both cache keys include the file's modification time, so replacing the photo at
                // the same path produces a new key. For example, a time of 1000 gives
                // "profile_photo_1000", which makes Coil load the new image instead of serving the
                // old cached one.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(displayFile)
                        .diskCacheKey("profile_photo_" + displayFile.lastModified())
                        .memoryCacheKey("profile_photo_" + displayFile.lastModified())
                        .crossfade(false)
                        .build(),
                    contentDescription = "Profile picture",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }

            presetId != null -> {
                // Crop scaling fills the whole circle even when the drawable's aspect ratio
                // differs from the box.
                Image(
                    painter = painterResource(id = presetId.resId),
                    contentDescription = presetId.label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }

            // The label is drawn as given, so callers control its length, such as initials.
            fallbackLabel != null -> {
                Text(
                    fallbackLabel,
                    color = palette.accent,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            else -> {
                // The icon takes 62% of the box so it sits inside the circle with a margin, and it
                // has no content description.
                Icon(
                    Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(0.62f),
                    tint = palette.accent,
                )
            }
        }
    }
}
