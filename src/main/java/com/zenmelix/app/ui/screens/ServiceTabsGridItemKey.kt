/*
 * Turns a grid index into a key by calling the key function on the MetaPreview at that index.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview

private class ServiceTabsGridItemKey(
    private val key: (MetaPreview) -> Any,
    private val items: List<MetaPreview>,
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
