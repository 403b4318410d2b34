package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamItem
import java.util.concurrent.ConcurrentHashMap

// Memoizes a pure stream-derivation step, keyed by stream URL and recomputed
// when the stream's input signature changes.
internal class StreamParseCache<T>(private val compute: (StreamItem) -> T) {
    private val entries = ConcurrentHashMap<String, Pair<String, T>>()

    fun get(stream: StreamItem): T {
        val signature = streamParseSignature(stream)
        val entry = entries[stream.url]
        // A changed signature means the inputs changed, so the cached value is recomputed.
        if (entry != null && entry.first == signature) return entry.second
        val value = compute(stream)
        // Past 4096 entries the whole map is cleared rather than evicting single entries.
        if (entries.size > 4096) entries.clear()
        entries[stream.url] = signature to value
        return value
    }
}
