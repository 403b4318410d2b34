package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamResult
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps the full stream list of the most recently emitted result.
 */
private fun storeLatestStreams(latestAll: AtomicReference<List<StreamItem>>, result: com.zenmelix.app.data.StreamResult) {
            // Overwrites rather than merges, so streams from an earlier result are dropped.
            latestAll.set(result.streams)
}
