package com.zenmelix.app.data

import kotlinx.coroutines.flow.FlowCollector

// Republishes every watched-item key into WatchedMarks, the in-memory set used for
// each poster's watched check.
val WatchedMarksCollector = FlowCollector<List<String>> { keys ->
    WatchedMarks.keys.value = keys.toSet()
}
