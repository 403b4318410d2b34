/*
 * Draws the fixed pieces of the TV addon setup screen: the header, the QR section, the
 * installed-list title, the closing hint and the three texts of the remove dialog. Most are plain
 * texts coloured from the palette tokens. The QR wrapper only turns its plain arguments into
 * states for TvAddonSetupContent, and the list title shows the count of the addons it is given.
 */
package com.zenmelix.app.ui.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

// The pieces of TvAddonSetupScreen around the QR block and the addon rows.

/** Back button and title of the TV addon setup screen. */
@Composable
internal fun TvAddonSetupHeader(onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The focus modifier gets CircleShape so that its ring follows the round icon button.
        IconButton(onClick = onBack, modifier = Modifier.tvFocusRing(CircleShape)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                "Add addons from your phone",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                "Your phone and this TV must be on the same Wi-Fi.",
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** The QR code with its instructions; the plain values are handed on as states. */
@Composable
internal fun LazyItemScope.TvAddonSetupQr(
    pairUrl: String?,
    serverError: String?,
    pairCode: String,
    eventList: List<String>,
) {
    // rememberUpdatedState keeps one State per argument across recompositions and refreshes its
    // value each time, so the content reads the newest values through the same State objects.
    // pairCode is typed String? so its State is nullable like pairUrl's. The LazyItemScope
    // receiver means this can only be called inside a lazy list item.
    TvAddonSetupContent(
        pairUrl = rememberUpdatedState(pairUrl),
        serverError = rememberUpdatedState(serverError),
        pairCode = rememberUpdatedState<String?>(pairCode),
        eventList = rememberUpdatedState(eventList),
    )
}

/** Title over the list of installed addons, with their count. */
@Composable
internal fun TvAddonSetupListHeader(addons: List<InstalledAddon>) {
    // An empty list reads "Installed addons (0)".
    Text(
        "Installed addons (${addons.size})",
        color = textPrimary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** Closing hint under the list. */
@Composable
internal fun TvAddonSetupHint() {
    Text(
        "Select an addon to remove it. Addons sent from your phone appear here as soon as they're added.",
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

@Composable
internal fun removeLabel() {
    // A fixed color rather than a palette token, so this label keeps the same color in every
    // theme.
    Text("Remove", color = Color(0xFFFF6B6B), fontWeight = FontWeight.Bold)
}

@Composable
internal fun cancelLabel() {
    // Cancel uses the secondary text color, so it reads weaker than the bold Remove.
    Text("Cancel", color = textSecondary)
}

@Composable
internal fun dialogTitle() {
    // Title of the remove confirmation, bold in the primary text color.
    Text("Remove addon?", color = textPrimary, fontWeight = FontWeight.Bold)
}
