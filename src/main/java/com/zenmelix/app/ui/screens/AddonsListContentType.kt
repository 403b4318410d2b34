package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.InstalledAddon

/**
 * Resolves the content type of the addon row at a given index.
 */
internal class AddonsListContentType(private val contentType: (InstalledAddon) -> Any?, private val items: kotlin.collections.List<InstalledAddon>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
      // Throws IndexOutOfBoundsException when index lies outside items.
      return contentType(items[index])
    }
}
