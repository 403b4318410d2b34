/*
 * Shows the MDBList entry of a lazy settings list as a folded card whose subtitle depends on
 * whether a non-blank API key is stored. Inside the fold, a key card gets lambdas that read,
 * change, validate and store the key and its status in the settings store. A local counter makes
 * the saved key be read again after each edit, and only a non-blank key adds the home ratings
 * block.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.KeyValidation
import com.zenmelix.app.data.SettingsStore

class MdblistItem(private val settings: SettingsStore) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = FoldedIntegration(
        icon = Icons.Filled.FormatListBulleted,
        title = "MDBList",
        subtitle = if (settings.mdblistApiKey.isNullOrBlank()) "Ratings from everywhere + your lists" else "API key saved",
    ) {
        // Bumped on every key edit so the saved key below is re-read
        var keyVersion by remember { mutableIntStateOf(0) }
        // Setting the key to null also clears its status, so no status is left behind for a
        // removed key; statusStore writes the key and the status together.
        DebridCard(
            logo = "MDBList",
            description = "Shows IMDb, Rotten Tomatoes, Metascore, Trakt and Letterboxd scores on the detail page, " +
                "fills rating chips on posters, and brings your MDBList lists into the Library and the add-to-list sheet.",
            signupUrl = "https://mdblist.com/preferences",
            signupHint = "Get your API key at mdblist.com/preferences",
            key = { settings.mdblistApiKey },
            onKeyChange = { v -> settings.mdblistApiKey = v; if (v == null) settings.mdblistKeyStatus = null; keyVersion++ },
            validator = { k -> KeyValidation.mdblist(k) },
            statusStore = { s, st -> settings.mdblistApiKey = s; settings.mdblistKeyStatus = st },
            statusRead = { settings.mdblistKeyStatus },
        )
        // Keyed on keyVersion: without it the first read would be kept, and the ratings block
        // would not appear or disappear after key edits.
        val savedKey = remember(keyVersion) { settings.mdblistApiKey }
        if (!savedKey.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            MdbHomeRatingsBlock(settings, savedKey)
        }
    }
}
