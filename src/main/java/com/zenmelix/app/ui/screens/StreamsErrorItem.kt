/*
 * Shows the stream-loading error message from the view model as a padded text line in the
 * secondary colour, with body-medium styling, inside a lazy list item.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.textSecondary

@Composable
internal fun LazyItemScope.StreamsErrorItem(
    vm: DetailViewModel,
) {
    // Any state other than Error leaves this item with no content.
    if (vm.streamsState is StreamsUiState.Error) {
        Text(
            text = (vm.streamsState as StreamsUiState.Error).message,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
