package com.zenmelix.app.ui.screens

// Default per-item function for the disk cache list: always null.
object DiskCacheItemsDefaultKey : (Int) -> Any? {
    /**
     * Ignores idx and returns null for every index, even out-of-range ones.
     */
    override fun invoke(idx: Int): Any? = null
}
