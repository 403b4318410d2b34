package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.ui.theme.AppPalette

// Captured state of the library list content, applied to the lazy list scope.
class LibraryScreenListContent(private val isConnected: Boolean, private val isLoading: Boolean, private val lists: List<Any?>, private val onConnect: () -> Unit, private val pendingDelete: androidx.compose.runtime.MutableState<Any?>, private val showCreateDialog: androidx.compose.runtime.MutableState<Any?>, private val onOpenDetail: (addonId: String, type: String, id: String) -> Unit, private val showMenu: androidx.compose.runtime.MutableState<Any?>, private val menuTarget: androidx.compose.runtime.MutableState<Any?>, private val scrollState: androidx.compose.runtime.State<Any?>, private val palette: AppPalette, private val onGoToLists: () -> Unit, private val onBack: () -> Unit, private val listSections: List<Any?>, private val onRename: (Any?, Any?) -> Unit, private val listNames: androidx.compose.runtime.State<Any?>, private val onCreateList: () -> Unit, private val listsRepository: CustomListsRepository, private val onItemLongPress: (Any?) -> Unit) : (LazyListScope) -> Unit {
    /**
     * Arguments are forwarded in the exact order libraryScreenContent declares them, so reordering
     * either list would pass values to the wrong parameters.
     */
    override fun invoke(scope: LazyListScope) {
        libraryScreenContent(isConnected, isLoading, lists, onConnect, pendingDelete, showCreateDialog,
        onOpenDetail, showMenu, menuTarget, scrollState, palette, onGoToLists, onBack, listSections,
        onRename, listNames, onCreateList, listsRepository, onItemLongPress, scope)
    }

}
