package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamItem

// Items carry no content type; the lookup still goes through the list's index check.
private class NoContentType(private val items: List<StreamItem>) : (Int) -> Any? {
    /**
     * Gives null for every valid index; an out-of-range index throws.
     */
    override fun invoke(byIndex: Int): Any? = items[byIndex].let { null }
}
