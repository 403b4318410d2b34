/*
 * Renders the profile row at a given index of a lazy list and derives its active, default and
 * deletable flags by comparing ids. It wires four callbacks that build action objects only when
 * invoked. Each callback is remembered with the values its action captures as keys, so
 * recomposition reuses the lambda until one of those values changes.
 */
package com.zenmelix.app.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.zenmelix.app.data.ProfilesManager
import com.zenmelix.app.data.db.ProfileRow

import kotlinx.coroutines.CoroutineScope

internal class ItemContent(
    private val items: List<ProfileRow>,
    private val activeId: String,
    private val defaultId: String?,
    private val manager: ProfilesManager,
    private val context: Context,
    private val scope: CoroutineScope,
    private val profiles: State<List<ProfileRow>>,
    private val editing: MutableState<ProfileRow?>,
    private val deleting: MutableState<ProfileRow?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must fall inside items; otherwise this throws IndexOutOfBoundsException.
        val row = items[index]
        ProfileRowCard(
            row = row,
            isActive = row.id == activeId,
            isDefault = row.id == defaultId,
            canDelete = profiles.value.size > 1,
            onSetActive = remember(row, activeId, manager, context) { { SwitchProfileAction(row, activeId, manager, context).invoke() } },
            onEdit = remember(row) { { EditProfileAction(row, editing).invoke() } },
            onLaunch = remember(scope, manager, row) { { SetDefaultProfileAction(scope, manager, row).invoke() } },
            onDelete = remember(row) { { DeleteProfileAction(row, deleting).invoke() } },
        )
    }
}
