/*
 * Draws the profiles screen: a header with a back button and title, a line of explanation, then a
 * scrolling list with one ProfileItem per profile and a create row at the end. The class keeps no
 * state of its own. The profile list is read from a State, and the editing, deleting and
 * showCreate MutableStates are handed down to the rows, so a change made in a row is seen by
 * whoever owns those states. activeId and defaultId are fixed when an instance is built.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.ProfilesManager
import com.zenmelix.app.data.db.ProfileRow
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * The profile list + create row.
 */
internal class ProfilesScreenContent(
    private val profiles: State<List<ProfileRow>>,
    private val activeId: String,
    private val defaultId: String,
    private val manager: ProfilesManager,
    private val context: Context,
    private val scope: CoroutineScope,
    private val palette: AppPalette,
    private val onBack: () -> Unit,
    private val editing: MutableState<ProfileRow?>,
    private val deleting: MutableState<ProfileRow?>,
    private val showCreate: MutableState<Boolean>,
) {

    /**
     * Runs with the given BoxScope as receiver, so it is meant to be called from inside a Box; the
     * Column then fills that box.
     */
    @Composable
    fun Content(boxScope: BoxScope) = with(boxScope) {
        Column(Modifier.fillMaxSize()) {
            // Header
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back only calls onBack; leaving the screen is left to the caller.
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") }
                Text("Profiles", color = textPrimary,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
            Text("Each profile keeps its own library, lists, watched state and Continue " +
                    "Watching. The app opens into the default profile.",
                color = textSecondary, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 20.dp))
            Spacer(Modifier.height(12.dp))

            // weight(1f) gives the list whatever height is left under the header and text, so it
            // scrolls within that space instead of pushing past the screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Reading profiles.value here recomposes the list when the State changes. Keying
                // by id lets rows keep their state across inserts and removals. Lazy keys must be
                // unique, so a duplicate id would throw.
                items(profiles.value, key = { p -> p.id }) { p ->
                    ProfileItem(
                        p = p,
                        activeId = activeId,
                        defaultId = defaultId,
                        manager = manager,
                        context = context,
                        scope = scope,
                        profiles = profiles,
                        editing = editing,
                        deleting = deleting
                    )
                }

                // The create row is its own item after the profiles, so it stays last and still
                // shows when the list is empty.
                item {
                    // A new CreateProfileItem is built on each composition, and with(...) makes it
                    // the receiver so that its Content is called.
                    with(CreateProfileItem(showCreate = showCreate, palette = palette)) { Content() }
                }
            }
        }
    }
}
