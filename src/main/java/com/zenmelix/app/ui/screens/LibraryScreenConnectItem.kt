/*
 * Renders the connect card as a lazy list item, passing the connect callback through unchanged.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.LibraryScreenConnectItem(onConnect: () -> Unit) {
        ConnectCard(onConnect = onConnect)
}
