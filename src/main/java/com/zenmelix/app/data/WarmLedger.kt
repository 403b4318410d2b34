package com.zenmelix.app.data

/**
 * Best-effort suppression for repeated warm hints: after [maxEntries] distinct keys the oldest
 * ages out and may warm again.
 */
class WarmLedger(private val maxEntries: Int = 512) {
    private val seen = LinkedHashSet<String>()

    @Synchronized
    fun markIfNew(key: String): Boolean {
        // A repeat key neither counts as new nor moves, so eviction follows first-mark order, not
        // last use.
        if (!seen.add(key)) return false
        while (seen.size > maxEntries) {
            val eldest = seen.iterator()
            eldest.next()
            eldest.remove()
        }
        return true
    }

    fun markIfNew(target: WarmSupport.WarmTarget): Boolean = markIfNew(target.key)

    @Synchronized
    fun clear() = seen.clear()
}
