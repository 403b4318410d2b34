/*
 * Maps an index to a content type by calling contentType on the label at that index.
 */
package com.zenmelix.app.ui.screens

private class ServiceTabsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
