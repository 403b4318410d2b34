/*
 * Deletes an M3U playlist by URL, then reloads the live view model.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository

internal suspend fun removePlaylistAndReload(
    repository: StreamRepository,
    url: String,
    vm: LiveViewModel,
) {
    repository.removeM3uPlaylist(url)
    vm.load()
}
