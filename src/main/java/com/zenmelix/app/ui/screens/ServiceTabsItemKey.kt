/*
 * Turns an index into a key by calling key on the label at that index.
 */
package com.zenmelix.app.ui.screens

private class ServiceTabsItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
