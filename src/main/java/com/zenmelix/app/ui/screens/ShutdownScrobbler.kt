/*
 * Shuts the scrobbler down and waits for it, discarding any exception thrown.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.scrobble.ScrobbleManager

internal suspend fun shutdownScrobbler(scrobbler: ScrobbleManager) {
    runCatching { scrobbler.shutdownAndAwait() }
}
